/*
 * A single callback that hands its implementer an Integer user value.
 */
package com.velnemex.velnemex;

public interface conversationCallback {
	public abstract void conversationCallback(Integer user);
}

/*
 * A single callback passing a boolean success flag to its implementer.
 */
package com.velnemex.velnemex;

public interface readyCallback {
	public abstract void readyCallback(boolean success);
}

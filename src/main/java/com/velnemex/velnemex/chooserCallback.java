/*
 * A single no-argument hook asking the implementer to refresh itself.
 */
package com.velnemex.velnemex;

public interface chooserCallback {
	public abstract void chooserCallbackRefresh();
}

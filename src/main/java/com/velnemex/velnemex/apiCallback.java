/*
 * A listener for API, method and collection results, each delivered as an SSMap.
 */
package com.velnemex.velnemex;

public interface apiCallback {
	public abstract void apiCallback(SSMap results);
	public abstract void methodCallback(SSMap results);
	public abstract void collectionCallback(String collectionName, SSMap results);
}

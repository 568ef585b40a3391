/*
 * A callback handing its implementer a raw, untyped Map of user data.
 */
package com.velnemex.velnemex;

import java.util.Map;

public interface fbSessionCallback {
	public abstract void userDataReturned(Map data);
}

/*
 * Serializable container for the stoppage table and its version, written whole to the cache file.
 */
package com.velnemex.velnemex.util;

import java.io.Serializable;
import java.util.HashMap;

public class StoppageData implements Serializable {
	int version;
	protected HashMap<Integer, Stoppage> stoppages = new HashMap<>();

	public StoppageData () {
	}
}

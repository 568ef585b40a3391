/*
 * Process-wide, lazily created map from integer effect id to template string, reached through
 * getInstance. get returns null for an id never added, and adding the same id again overwrites the
 * earlier template.
 */
package com.velnemex.velnemex.sportfx;

import java.util.HashMap;
import java.util.Map;

// singleton

public class SportFxCache {
    Map<Integer, String> cache = new HashMap<>();

    private static SportFxCache instance;

    protected SportFxCache() {

    }

    public static SportFxCache getInstance() {
        if (instance == null) {
            instance = new SportFxCache();
        }
        return instance;
    }


    public void add(int effectId, String template) {
        cache.put(effectId, template);
    }

    public String get(int effectId) {
        return cache.get(effectId);
    }

}

/*
 * Read-only wrapper over one user map from an API list.
 */
package com.velnemex.velnemex.util.api;

import java.util.Map;

public class User {
    Map map;

    public User(Map map) {
        this.map = map;
    }

    public int getUserId() {
        Object v = map.get("userId");
        if (v != null && v instanceof Integer)
            return (Integer)v;

        // -1 covers a missing key and any non-Integer value, such as a Long.
        return -1;
    }
}

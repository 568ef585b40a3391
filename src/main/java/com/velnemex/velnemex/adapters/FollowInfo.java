/*
 * Holds the user id read from one follow record map, chosen as followingUserId or userId by the
 * followers flag; a missing or non-Integer value throws.
 */
package com.velnemex.velnemex.adapters;

import java.util.Map;

public class FollowInfo {

    public final int id;

    public FollowInfo(Object info) {
        Map map = (Map) info;
        id = (int) map.get("followingUserId");
    }

    public FollowInfo(Object info, boolean followers) {
        Map map = (Map) info;
        if(followers) {
            id = ((Integer) map.get("followingUserId"));
        } else {
            id = ((Integer) map.get("userId"));
        }
    }

}

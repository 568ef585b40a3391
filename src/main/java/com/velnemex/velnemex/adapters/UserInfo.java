package com.velnemex.velnemex.adapters;

import java.util.Map;

/**
 * One user row: the fields a users list shows. userRankId may be null (no rank).
 */
public class UserInfo {

    public int id;
    public String username;
    public String fullName;
    public String city;
    public String imageUrl;
    public Integer userRankId;

    public UserInfo() {
    }

    /**
     * userMap is one entry of a userCollection list, holding an integer under "userId".
     */
    public UserInfo(Object userMap) {
        Map map = (Map) userMap;
        id = (Integer) map.get("userId");
        username = (String) map.get("username");
        fullName = (String) map.get("fullName");
        city = (String) map.get("city");
        imageUrl = (String) map.get("imageThumbnailUrl");
        userRankId = (Integer) map.get("userRankId");
    }
}

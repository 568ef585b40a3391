/*
 * Wraps one media entry map, reading its composite id and game post id as Integer values.
 */
package com.velnemex.velnemex.adapters;

import java.util.Map;

public class MediaInfo {

    public final int gamePostId;
    public final int compositeId;

    public MediaInfo(Object ob) {
        Map map = (Map)ob;
        compositeId = (Integer) map.get("compositeId");
        gamePostId = (Integer)map.get("gamePostId");
    }
}

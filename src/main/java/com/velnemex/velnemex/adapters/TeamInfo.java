package com.velnemex.velnemex.adapters;

import java.util.Map;

/**
 * One entry of a teamCollection list. Rows read the team's details from the collection manager by
 * this id.
 */
public class TeamInfo {

    public final int id;

    /**
     * info must be a Map holding an integer under "teamId".
     */
    public TeamInfo(Object info) {
        Map map = (Map) info;
        id = (Integer) map.get("teamId");
    }
}

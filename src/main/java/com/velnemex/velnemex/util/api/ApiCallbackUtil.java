/*
 * Unpacks untyped API callback maps. getCollectionFromMethod checks the "method" field and walks
 * response, result and collections down to one named collection. getArrayListFromCollection takes
 * that collection's "list" array, and getUserFromList wraps one element of the array as a User.
 */
package com.velnemex.velnemex.util.api;

import com.velnemex.velnemex.SSMap;

import java.util.ArrayList;
import java.util.Map;

public class ApiCallbackUtil {
    /**
     * An element that is not a Map gives null; an index outside the list throws from
     * ArrayList.get.
     */
    public static User getUserFromList(ArrayList list, int index) {
        Object u = list.get(index);
        if (u instanceof Map)
            return new User((Map)u);
        return null;
    }

    public static ArrayList getArrayListFromCollection(SSMap map) {
        if (map == null)
            return null;

        Object obj = map.getObject("list");
        if (obj != null && obj instanceof ArrayList)
            return (ArrayList)obj;

        return null;
    }

    public static SSMap getCollectionFromMethod(SSMap map, String methodName, String collectionName) {
        // A null methodName or a different "method" value gives null, and so does any missing
        // level on the way down.
        if (methodName != null && methodName.equals(map.getString("method"))) {
            SSMap resp = map.getMap("response");
            if (resp == null)
                return null;
            resp = resp.getMap("result");
            if (resp == null)
                return null;
            resp = resp.getMap("collections");
            if (resp == null)
                return null;
            return resp.getMap(collectionName);
        }

        return null;
    }
}

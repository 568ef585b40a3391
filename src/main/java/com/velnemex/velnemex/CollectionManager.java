/*
 * Keeps an in-memory cache of API collections, keyed by collection name and then by each row's
 * primary key as a string, and answers slash-separated path queries against it. Incoming messages
 * go through processRequestData or processResponseData, which take the "collections" block, merge
 * its rows into the cache, then notify listeners. Listeners register a filter per collection name,
 * and each matching object is passed both to the API's collectionCallback and to the listener.
 * getValue walks paths, resolving a missing name X by reading XId from the context and fetching
 * that row from the collection mapped to the key.
 */
package com.velnemex.velnemex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/*
    Moves collection data around
 */

public class CollectionManager  {

    /**
     * Maps each callback to its own map of collection name to filter. The weak keys let an entry
     * disappear once the callback is no longer strongly referenced elsewhere.
     */
    private final WeakHashMap collectionListeners = new WeakHashMap();
    private static final ObjectMapper mapper = new ObjectMapper(); // can reuse, share globally

    private GenWebSocketAPI mAPI = null;
    /**
     * Layout is "collections" -> collection name -> primary key string -> row map.
     */
    private SSMap cache = null;


    CollectionManager(){
        cache = new SSMap();
    }

    /**
     * Collection containers are created before the payload is checked, so even a collection whose
     * list is missing leaves an empty entry. Rows are keyed by the value of the collection's
     * storage key field. For example, if that field is gameId, a row with gameId 12 is stored
     * under "12". A row that repeats a key is deep-merged into the cached one, so partial updates
     * keep earlier fields. The method returns true in every case.
     */
    public boolean importCollectionData(SSMap data){
        Set keySet = data.getKeys();

        Iterator iter = keySet.iterator();
        while (iter.hasNext()){
            Object key = iter.next();
            if(key instanceof String == false) continue;
            String collectionName = (String) key;

            SSMap collCollection = cache.getMap("collections");

            if(null == collCollection){
                collCollection = new SSMap();
                collCollection.createMap();
                cache.add("collections",collCollection);
            }

            SSMap collection = collCollection.getMap(collectionName);
            if(null == collection){
                collection = new SSMap();
                collection.createMap();
                collCollection.add(collectionName,collection);
            }

            SSMap payload = data.getMap(collectionName);
            if(null == payload) continue;

            SSMap list = payload.getMap("list");
            if(null == list) continue;

            String storageKey = collectionMapData.storageKeyForCollection(collectionName);

            if(null == storageKey) continue;

            int count = list.size();
            for (int ix = 0; ix < count; ix++){
                SSMap row = list.getMapAtIndex(ix);

                // CACHE IT

                if(null == row) continue;

                Integer pk = row.getInteger(storageKey);

                // Rows without an Integer in the key field cannot be addressed, so they are not
                // cached.
                if(null == pk) continue;

                String pkStr = pk.toString();

                SSMap existingRow = collection.getMap(pkStr);
                if(null != existingRow){
                    existingRow.deepMerge(row);
                }else{
                    collection.add(pkStr,row);
                }
            }
        }

        dumpCollectionData();

        return true;
    }

    /**
     * Changes only the first cached game whose gameId matches, and writes the two underscore
     * fields into the cached row in place, so later getValue calls see them. If the cache holds no
     * such collection or game, nothing changes.
     */
    public void updateGameSettings(int gameId, String teamSelection,Integer atTheGame){
        if(null == cache) return;
        SSMap collectionMap = cache.getMap("collections");
        if(null == collectionMap) return;
        SSMap gameCollection = collectionMap.getMap("gameCollection");
        if(null == gameCollection) return;
        if(null == gameCollection.map) return;
        Set keys = gameCollection.map.keySet();
        if(null == keys) return;
        for(Object key : keys){
            if(key instanceof String == false) continue;
            String keyStr = (String) key;
            Map gameObj = (Map) gameCollection.map.get(keyStr);
            if(null == gameObj) continue;
            if(gameObj instanceof Map == false) continue;
            Object gameIdObj = gameObj.get("gameId");
            if(null == gameIdObj) continue;
            if(gameIdObj instanceof Integer == false) continue;
            Integer gid = (Integer) gameIdObj;
            if(gameId == gid){
                gameObj.put("_teamSelection",teamSelection);
                gameObj.put("_atTheGame",atTheGame);
                break;
            }
        }
    }

    /**
     * Removes the underscore-prefixed, user-specific fields from every cached game, and
     * _subscribed from every cached team, while keeping the server-supplied fields. The team pass
     * runs even when the game collection is absent.
     */
    public void clearUserDataFromCollection(){
        if(null == cache) return;
        SSMap collectionMap = cache.getMap("collections");
        if(null == collectionMap) return;
        SSMap gameCollection = collectionMap.getMap("gameCollection");
        if(null != gameCollection && null != gameCollection.map){
            Set keys = gameCollection.map.keySet();
            for(Object key : keys){
                if(key instanceof String == false) continue;
                String keyStr = (String) key;
                Map gameObj = (Map) gameCollection.map.get(keyStr);
                if(null == gameObj) continue;
                if(gameObj instanceof Map == false) continue;

                gameObj.remove("_scorePhraseChoice");
                gameObj.remove("_shareOnTW");
                gameObj.remove("_shareOnFB");
                gameObj.remove("_shareOnFB_id");
                gameObj.remove("_shareOnSMS");
                gameObj.remove("_userText");
                gameObj.remove("_scoreText");
                gameObj.remove("_teamSelection");
                gameObj.remove("_includeUrl");
                gameObj.remove("_tags");
                gameObj.remove("_gameTags");
                gameObj.remove("_scorePhraseChoice");
                gameObj.remove("_subscribed");
                gameObj.remove("_atTheGame");
                gameObj.remove("_teamSelection");
                gameObj.remove("_shared");
            }

        }

        SSMap teamCollection = collectionMap.getMap("teamCollection");
        if(null != teamCollection){
            if(null == teamCollection.map) return;
            Set keys = teamCollection.map.keySet();
            if(null == keys) return;
            for(Object key : keys){
                if(key instanceof String == false) continue;
                String keyStr = (String) key;
                Map teamObj = (Map) teamCollection.map.get(keyStr);
                if(null == teamObj) continue;
                if(teamObj instanceof Map == false) continue;

                teamObj.remove("_subscribed");
            }
        }
    }

    /**
     * If parsing throws, the stack trace is printed and the pre-made empty map stays, so the
     * caller gets an empty SSMap rather than null. Null comes back only when the JSON itself
     * parses to null.
     */
    public SSMap parseAPIData(byte[] bytes){
        Map map = new HashMap();

        try {
            map = mapper.readValue(bytes, new TypeReference<HashMap>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(null != map){
            SSMap sso = new SSMap();
            sso.map = (HashMap) map;
            return sso;
        }

        return null;
    }

    /**
     * An empty filter accepts every object. Otherwise an object passes when any single entry
     * matches: String values are compared with compareTo, Integer values with equals, and other
     * value types never match. An exception during the checks is swallowed, and the decision
     * reached so far stands.
     */
    private void notifyListenerOfObject(apiCallback listener,Map filter, String collectionName,Map object){
        boolean doNotify = false;
        try {
            if(filter.size() == 0) doNotify = true;

            if(!doNotify) {
                Set keys = filter.keySet();
                for (Object key : keys) {
                    Object filterVal = filter.get(key);
                    if(filterVal instanceof String) {
                        int eq = ((String) filterVal).compareTo((String) object.get(key));
                        if(eq == 0) doNotify = true;
                    }else if(filterVal instanceof Integer){
                        Object target = object.get(key);
                        if(filterVal.equals(target)) doNotify = true;
                    }
                }
            }
        }catch(Exception e){
        }
        if(doNotify){
            SSMap sso = new SSMap();
            sso.map = object;
            listener.collectionCallback(collectionName, sso);
        }

    }

    /**
     * For each listener that has a filter on this collection, every object is sent first to the
     * API's collectionCallback and then through that listener's filter. So the API callback runs
     * once per object for each such listener. Any exception silently ends the remaining work.
     */
    private void notifyOfCollection(String collectionName, ArrayList list){
        try {
            Set keys = collectionListeners.keySet();
            Iterator iter = keys.iterator();
            while(iter.hasNext()) {
                Object me = iter.next();
                if(me instanceof apiCallback) {

                    apiCallback callback = (apiCallback) me;
                    Map myCollectionMap = (Map) collectionListeners.get(callback);
                    Map filter = null;
                    try {
                        filter = (Map) myCollectionMap.get(collectionName);
                    }catch(Exception e2){
                        // don't care
                    }


                    if (filter != null) {
                        Iterator iter2 = list.iterator();
                        while(iter2.hasNext()){
                            Object object2 = iter2.next();
                            SSMap sso = new SSMap();
                            sso.map = (Map) object2;
                            mAPI.collectionCallback(collectionName, sso);
                            notifyListenerOfObject(callback,filter,collectionName, (Map) object2);
                        }
                    }
                }
            }
        }catch(Exception e){
        }
    }

    /**
     * Each string key names a collection whose payload holds a "list" array. An exception aborts
     * the rest of the collections.
     */
    public void notifyCollectionListeners(SSMap data){
        try {
            Set keys = data.map.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                if (key instanceof String == false) continue;
                String collectionName = (String) key;
                SSMap payload = data.getMap(collectionName);
                if(null == payload) continue;
                ArrayList list = (ArrayList) payload.getObject("list");
                notifyOfCollection(collectionName,list);
            }
        }catch(Exception e){
            // collection data not valid
        }
    }

    // When you want to callback as collection things appear
    public void notifyMeOfCollectionObject(apiCallback caller,String collectionName,Map filter){
        // Registering again for the same collection replaces the earlier filter. A null filter
        // becomes an empty one, which matches every object.
        Map myCollectionMap = null;

        try {
            myCollectionMap = (Map) collectionListeners.get(caller);
        }catch(Exception e2){
            // don't care
        }
        if(null == myCollectionMap){
            myCollectionMap = new HashMap();
            collectionListeners.put(caller,myCollectionMap);
        }
        if(null == filter) filter = new HashMap();
        myCollectionMap.put(collectionName,filter);
    }

    /**
     * Needed before notifications arrive; without it, notifyOfCollection's call on mAPI throws
     * inside its try block, and no listener is reached.
     */
    public void setAPI(GenWebSocketAPI api){
        mAPI = api;
    }

    public void stopNotifyingOfCollectionObject(apiCallback caller,String collectionName){
        Map myCollectionMap = null;
        try {
            myCollectionMap = (Map) collectionListeners.get(caller);
        }catch(Exception e2){
            // don't care
        }

        if(null == myCollectionMap) return;

    }

    /**
     * Behaves the same as the byte[] overload, including returning an empty SSMap after a parse
     * failure.
     */
    public SSMap parseAPIData(String bytes){
        Map map = new HashMap();

        try {
            map = mapper.readValue(bytes, new TypeReference<HashMap>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(null != map){
            SSMap sso = new SSMap();
            sso.map = (HashMap) map;
            return sso;
        }

        return null;
    }

    private void dumpCollectionData() {
        cache.dumpContents();
    }

    /**
     * Caches the rows before notifying, so listeners that query the cache from their callback
     * already see the new rows.
     */
    public void processRequestData(SSMap data){
        SSMap reqInfo = data.getMap("params");
        if(null == reqInfo) return;
        SSMap collectionData = reqInfo.getMap("collections");
        if(collectionData == null) return;
        importCollectionData(collectionData);
        notifyCollectionListeners(collectionData);
    }

    /**
     * Reads collections from response.result rather than from params.
     */
    public void processResponseData(SSMap data){
        SSMap respInfo = data.getMap("response");
        if(null == respInfo) return;
        SSMap response = respInfo.getMap("result");
        if(null == response) return;
        SSMap collectionData = response.getMap("collections");
        if(collectionData == null) return;
        importCollectionData(collectionData);
        notifyCollectionListeners(collectionData);
    }

    /**
     * Wraps the caller's map directly as the lookup context.
     */
    public String getValueAsString(String fields,Map context){
        SSMap sso = new SSMap();
        sso.map = context;
        return getValueAsString(fields,sso);
    }

    public int getValueAsColor(String fields,Map context){
        SSMap sso = new SSMap();
        sso.map = context;
        return getValueAsColor(fields,sso);
    }
    /**
     * Expects the path to end at a map with a, r, g and b integers. A missing or out-of-range
     * alpha becomes 255, and each channel is clamped to 0..255. Any other value yields 0, which is
     * transparent black. For example, {r:300, g:-5, b:10} gives argb(255, 255, 0, 10).
     */
    private int getValueAsColor(String fields,SSMap context){
        int argb = 0;
        Object val = getValue(fields,context);
        if(val instanceof SSMap) {
            SSMap map = (SSMap) val;
            Integer a = map.getInteger("a");
            Integer r = map.getInteger("r");
            Integer g = map.getInteger("g");
            Integer b = map.getInteger("b");

            if(null == a || a > 255 || a < 0) a = 255;
            if(null == r || r < 0){
                r = 0;
            }else if(r > 255){
                r = 255;
            }

            if(null == g || g < 0){
                g = 0;
            }else if(g > 255){
                g = 255;
            }

            if(null == b || b < 0){
                b = 0;
            }else if(b > 255){
                b = 255;
            }

            argb = Color.argb(a,r,g,b);
        }
        return argb;
    }
    /**
     * Only String and Integer values convert; null or any other type gives "".
     */
    private String getValueAsString(String fields,SSMap context){
        Object val = getValue(fields,context);
        String ret = "";
        if(val instanceof String){
            ret = (String) val;
        }else if(val instanceof Integer){
            ret = val.toString();
        }
        return ret;
    }
    public Object getValue(String fields,Map context){
        SSMap sso = new SSMap();
        sso.map = context;
        return getValue(fields,sso);
    }

    /**
     * For the "game" path only, up to five saved tags from the activity's preferences (SAVE_TAG_0
     * to SAVE_TAG_4) are appended to the game's _gameTags list. Empty tags and ones already
     * present are skipped.
     */
    public Object getValueCtx(String fields,Map context, Activity mActivity){
        SSMap sso = new SSMap();
        sso.map = context;
        Object ret = getValue(fields,sso);
        if(fields.equals("game") && null != ret){
            if(ret instanceof SSMap){
                SSMap retObj = (SSMap) ret;
                if(retObj.map != null){
                    ArrayList tagsCtx = (ArrayList) retObj.map.get("_gameTags");
                    if(null == tagsCtx) tagsCtx = new ArrayList();
                    // get the preferences
                    SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);

                    ArrayList<String> strings = new ArrayList<String>();
                    for(int i = 0; i < 5; i++) {
                        String tagPref = prefs.getString("SAVE_TAG_" + i, null);

                        if (!TextUtils.isEmpty(tagPref))
                            if(!tagsCtx.contains(tagPref)) tagsCtx.add(tagPref);
                    }
                }
            }

        }
        return ret;
    }

    /**
     * Looks up the first path token in the context. If it is absent, the code tries token+"Id" and
     * fetches the row with that Integer or String id from the mapped collection. A found Map is
     * wrapped as an SSMap, and any remaining tokens are resolved recursively against it. For
     * example, "game/homeTeam/color1" with {gameId:7} finds game row "7", then resolves
     * "homeTeam/color1" on that row, using its homeTeamId if no homeTeam is embedded.
     */
    private Object getValue(String fields,SSMap context){
        String[] tokens = fields.split("/");

        Object ret = context.getObject(tokens[0]);
        if(ret == null){
            String paramName = tokens[0];
            String newParamName = paramName + "Id";
            Object id = context.getObject(newParamName);
            if(null != id){
                // When the id key maps to no collection, the lookup ends with null.
                String collectionName = collectionMapData.collectionForStorageKey(newParamName);
                if(null != collectionName){
                    SSMap collCollection = cache.getMap("collections");
                    if(null != collCollection){
                        SSMap collection = collCollection.getMap(collectionName);
                        if(null != collection){

                            if(id instanceof Integer){
                                Integer id2 = (Integer) id;
                                ret = collection.getMap(id2.toString());
                            }else if(id instanceof String){
                                String id2 = (String) id;
                                ret = collection.getMap(id2);
                            }
                        }
                    }
                }
            }

        }

        if(null == ret) {
            int arry = tokens[0].split("\\[").length;
        }

        if(null != ret){
            if(ret instanceof Map){
                SSMap sso = new SSMap();
                sso.map = (Map) ret;
                ret = sso;
            }
        }

        if(null != ret && ret instanceof SSMap && tokens.length > 1) {

            String nextFields = "";
            int i;
            // Rejoins tokens 1..n-1 with "/". For example, [game, homeTeam, color1] becomes
            // "homeTeam/color1".
            for (i = 1; i < tokens.length - 1; i++) {
                nextFields += tokens[i] + "/";
            }
            nextFields += tokens[i];
            ret = getValue(nextFields, (SSMap) ret);
        }

        return ret;
    }
}

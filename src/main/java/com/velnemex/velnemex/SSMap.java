package com.velnemex.velnemex;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wraps parsed data as either a Map (map) or an ArrayList (arrayList). When both are null the
 * wrapper is empty.
 */
public class SSMap {
    public Map<String, Object> map = null;
    public ArrayList<Object> arrayList = null;

    /**
     * Return an element for the given key with the assumption that it is an "SSMap" type
     * If it is not the same type then return .nil.
     * @param key string indentifier for element
     * @return the element or .nil
     */
    public SSMap getMap(String key) {
        // The returned wrapper shares the stored object without copying, so writes through it
        // change this map. A scalar value gives a wrapper with both fields null. Only a missing
        // key, a null value or a non-map wrapper gives null.
        SSMap retMap = null;
        Object retObj = null;

        if ( map != null ) {
            retObj = map.get(key);
        }

        if ( retObj != null ) {

            retMap = new SSMap();

            if ( retObj instanceof Map) {
                retMap.map = (Map) retObj;
                return retMap;
            }

            if ( retObj instanceof ArrayList) {
                retMap.arrayList = (ArrayList)retObj;
            }

            return retMap;
        }

        return null;
    }

    /// If this map represents an array, this will return the size of same
    public int size() {

        // -1 means this wrapper is not an array: it is a map or empty.
        if ( arrayList != null ) {
            return arrayList.size();
        }

        return -1;
    }

    /// When creating a map we need to manually init the map
    public void createMap() {
        // Does nothing on an array wrapper, so a wrapper never holds both kinds.
        if ( arrayList == null ) {
            map = new HashMap<>();
        }
    }

    /// This will deep merge a map or array, currently one table at a time
    /// Anything that doesn't match with exception of NSArray and NSDictionary overrides
    /// If its NSArray, the contents are loaded on a per index basis.
    /// If its NSDictionary, the conents are loaded on a per key basis but not clobbering the intial object
    public void deepMerge(SSMap table)
    {
        Map thisTable = map; // Just to make it easier;
        ArrayList thisArray = arrayList;

        // Merges only when this wrapper is initialised and the source is the same kind. A mismatch
        // does nothing. A null table throws once this wrapper is initialised.
        if ( ((thisTable != null) || (thisArray != null)) &&
                ((thisTable == null) || (table.map != null)) &&
                ((thisArray == null) || (table.arrayList != null))) {
            if ( thisTable != null && table.map != null ) {
                _deepMergeMap(thisTable, table.map);
            }
            else if ( thisArray != null && table.arrayList != null ) {
                _deepMergeArray(thisArray, table.arrayList);
            }
        }
    }

    /// _deepMergeArray
    /// DeepMerge for an array, call ever only _deepMerge or _deepMergeArray depending on object type
    public void _deepMergeArray(ArrayList thisArray, ArrayList sourceArray)
    {
        // Arrays are replaced wholesale, not merged per index. Elements are shared with the
        // source, not copied.
        thisArray.clear();    // Just totally clobber for now. We can decide to do more in the future.
        thisArray.addAll(sourceArray);
    }

    /// _deepMerge
    /// DeepMerge for a Map, call ever only _deepMerge or _deepMergeArray depending on object type
    public void _deepMergeMap(Map thisTable,Map sourceTable)
    {

        Set s2 =    sourceTable.keySet(); // Just getting a set of all the keys in the Dictionary
        Iterator ks2 = s2.iterator();

        while (ks2.hasNext()) {
            Object obj = ks2.next();
            // Only String keys are merged. Integer keys, such as those getMapAtIndex reads, are
            // dropped.
            if ( !(obj instanceof String)) continue; // Currently ignoring anything that                   isn't a string to avoid ambiguity
            // with index vs string




            String s = (String)obj;
            Object sourceObj = sourceTable.get(s);  // the actual object in the source Table
            if ( sourceObj instanceof Map /*NSDictionary*/ )
            {
                // A nested source map is copied into a fresh HashMap level by level. If the
                // existing value is neither null nor a Map, the key is left untouched.
                Object mergedVersionObj = thisTable.get(s);    // the actual object in the merge Table.
                // Notice its not a Map.
                if ( mergedVersionObj == null ) {
                    // This version of the table doesn't have this key. We can just insert it as per new rules
                    Map newTable = new HashMap();
                    // Add a copy of the new table to the merged dictionary.
                    thisTable.put(s, (Map)newTable);
                    // recursively call to ensure all sub elements are deep copied as per rules
                    _deepMergeMap((Map)thisTable.get(s), (Map)sourceObj);
                }
                else if ( mergedVersionObj instanceof /*NSDictionary; could someone change the merged version to something else?
                    */ Map)   // at first its expected its a dictionary. Otherwise its overriden by the sub call
                {
                    // Merge into previous value
                    _deepMergeMap((Map)thisTable.get(s) /*NSDictionary*/, (Map)sourceObj /*NSDictionary*/);
                }
            }
            else if ( sourceObj instanceof ArrayList /*NSArray*/ )
            {

                // If the existing value is neither null nor an ArrayList, the key is left
                // untouched.
                Object mergedVersionObj = thisTable.get(s);    // the actual object in the merge Table.
                // Notice its not a Map.
                if ( mergedVersionObj == null ) {
                    // This version of the table doesn't have this key. We can just insert it as per new rules
                    ArrayList newTable = new ArrayList();
                    // Add a copy of the new table to the merged dictionary.
                    thisTable.put(s, newTable);
                    // recursively call to ensure all sub elements are deep copied as per rules
                    _deepMergeArray((ArrayList)thisTable.get(s), (ArrayList)sourceObj);
                }
                else if ( mergedVersionObj instanceof ArrayList /*NSDictionary; could someone change the merged version to something else?
                    */ )   // at first its expected its a dictionary. Otherwise its overriden by the sub call
                {
                    // Merge into previous value
                    _deepMergeArray((ArrayList)thisTable.get(s) /*NSDictionary*/, (ArrayList)sourceObj /*NSDictionary*/);
                }
            }
            else if ( (sourceObj instanceof Integer /*NSNumber*/)||
                    (sourceObj instanceof String /*NSString*/) ||
                    (sourceObj instanceof Double /*NSDate*/) ||
                    (sourceObj == null) ||
                    (sourceObj instanceof Long /*NSData*/) ||
                    (sourceObj instanceof Boolean /*NSNull*/)
                    )
            {
                // A null source value overwrites the existing entry with null.
                thisTable.put(s, sourceObj);
            }
            else
            {
                // Unrecognised types are still copied by reference.
                Log.d("assert", "dsf"); // Unknown object type
                thisTable.put(s, sourceObj);
            }
        }
    }

    /// add
    /// Add an object to a table that exists, original table should be of type NSDictionary
    /// If it exists it will be overwritten and the function returns true
    /// If the table isn't the right type or the object isn't a type we expect then nothing happens and it returns false
    public boolean add(String key, Object obj)
    {
        // Only SSMap values are accepted; any other object returns false. An empty SSMap is stored
        // as a new HashMap. Maps and lists are stored by reference. An array wrapper always
        // returns false.
        Object addObj = null;
        if(obj instanceof SSMap)
        {
            SSMap table = (SSMap)obj;
            if ( table.map != null )
            {
                addObj = table.map;
            }
            else
            {
                if ( table.arrayList != null )
                {
                    addObj = table.arrayList;
                }
                else
                {
                    addObj = new HashMap();
                }
            }
        }

        if ( addObj != null )
        {
            if ( map != null )
            {
                map.put(key,addObj);
                return true;
            }
            else
            {
                if (arrayList == null)
                {
                    // This is a new one for us!
                    map = new HashMap();
                    map.put(key,addObj);
                    return true;
                }
            }
        }

        return false;
    }

    /// Get keys or nil
    public Set getKeys()
    {

        if (map != null)
        {
            return map.keySet();
        }

        return null;
    }

    /// Return an element for the given key but don't check it if its the expected value. Can crash later if its bogus.
    /// Ending up with null is a good indication of something being wrong. In that case we really don't much else to do with it anyway.
    /// If this is an array then the index must match with start 0 to size limit
    /// I don't think I can deal with too big a problem
    public SSMap getMapAtIndex(int index)
    {
        SSMap retMap = null;
        Object retObj = null;

        if ( map != null ) {
            // Map wrappers are looked up by Integer key, so a String key "0" does not match.
            retObj = map.get(new Integer(index));
        }
        else if ( arrayList != null ) {
            // An index outside 0..size()-1 throws IndexOutOfBoundsException.
            retObj = arrayList.get(index);
        }

        if ( retObj != null )
        {
            retMap = new SSMap();

            if ( retObj instanceof Map /*NSDictionary*/ )
            {
                retMap.map = (Map)retObj;
                return retMap; // dictionaries stand alone
            }

            if ( retObj instanceof ArrayList /*NSArray*/ )
            {
                retMap.arrayList = (ArrayList)retObj;
            }
            return retMap; // every other type stands alone.
        }

        return null;
    }

    /// Are we an array?
    public boolean isArray() {
        return (arrayList != null);
    }



    /// Return an element for the given key with the assumption that it is an "NSString" type
    /// If it is not the same type then return .nil.
    public String getString(String key /*NSString*/)
    {
        Object retObj = null;
        if ( map != null )
        {
            retObj = map.get(key);
        }


        // A wrong type and a missing key both return null.
        if ( retObj instanceof String )
        {
            return (String)retObj;
        }
        return null;
    }

    /// Return an element for the given key with the assumption that it is an "NSNumber" type
    /// If it is not the same type then return .nil.
    public Integer getInteger(String key /*NSString*/)
    {
        Object retObj = null;
        if ( map != null )
        {
            retObj = map.get(key);
        }

        // Only Integer matches; a Long value returns null.
        if ( retObj instanceof Integer )
        {
            return (Integer)retObj;
        }

        return null;
    }

    /// Return an element for the given key and don't try to make any assumptions at this point
    public Object getObject(String key /*NSString*/)
    {
        if (map != null)
        {
            return map.get(key);
        }


        return null;
    }

    /// Return an element for the given key with the assumption that it is an "NSDate" type
    /// If it is not the same type then return .nil.
    public Long getLong(String key /*NSString*/)
    {
        Object retObj = null;
        if (map != null)
        {
            retObj = map.get(key);
        }

        // Only Long matches; an Integer value returns null.
        if ( retObj instanceof Long )
        {
            return (Long)retObj;
        }

        return null;
    }

    public void dumpContents() {

    }

}

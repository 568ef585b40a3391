/*
 * Feeds StoppageManager.initFromServer a result shaped like the server's reply, a list of maps
 * under "list", then checks the parsed Stoppage, the stored version and the cache file written
 * under the files directory.
 */
package com.velnemex.velnemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velnemex.velnemex.SSMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** The stoppage statuses the server sends at start (stoppageStatuses.search) are kept and stored. */
@RunWith(RobolectricTestRunner.class)
public class StoppageManagerTest {

    @Test
    public void serverStoppagesAreKeptAndStored() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HashMap<String, Object> rain = new HashMap<>();
        rain.put("stoppageStatusId", 7);
        rain.put("minDisplay", "RAIN");
        // The flags arrive as strings; "true" is read as true, while "yes" is not.
        rain.put("isFinalStatus", "true");
        rain.put("shouldRetainScore", "yes");
        ArrayList<Object> list = new ArrayList<>();
        list.add(rain);
        SSMap result = new SSMap();
        result.createMap();
        result.map.put("list", list);

        StoppageManager mgr = StoppageManager.getInstance(ctx);
        // 3 is the data version, which getVersion() returns afterwards.
        mgr.initFromServer(ctx, 3, result);

        Stoppage s = mgr.getStoppageForId(7);
        assertEquals("RAIN", s.minDisplay);
        assertTrue(s.isFinalStatus);
        assertFalse(s.shouldRetainScore);
        assertEquals(3, mgr.getVersion());
        // The cache is read back with Java serialization, showing the stoppage reached disk keyed
        // by its id.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                new File(ctx.getFilesDir(), "stoppage_data_cache")))) {
            assertEquals("RAIN", ((StoppageData) in.readObject()).stoppages.get(7).minDisplay);
        }
    }
}

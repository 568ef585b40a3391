/*
 * Checks OverlayInfos' two-way mapping between list positions and overlay ids against the
 * catalogue from getInstance: position 0 and any position past the last overlay give id -1, each
 * position from 1 to size gives an id that maps back to it, and id -1 maps to position 0. For
 * every overlay and every PhotoAspectRatio it opens the SVG asset the placement names, so a
 * missing entry or file fails.
 */
package com.velnemex.velnemex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The overlay list's rows: row 0 is "no overlay", rows 1.. are the catalogue's overlays. */
@RunWith(RobolectricTestRunner.class)
public class OverlayInfosTest {

    @Test
    public void indexZeroIsNoOverlayAndOtherRowsMapBothWays() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        OverlayInfos overlayInfos = OverlayInfos.getInstance(ctx);
        Map<Integer, Map<PhotoAspectRatio, AspectInfo>> infos = overlayInfos.getOverlayInfos();
        assertTrue(infos.size() > 0);

        assertEquals(-1, overlayInfos.getIdForIndex(0));
        // size() + 1 is the first position past the last overlay.
        assertEquals(-1, overlayInfos.getIdForIndex(infos.size() + 1));
        for (int index = 1; index <= infos.size(); index++) {
            int id = overlayInfos.getIdForIndex(index);
            assertEquals(index, overlayInfos.getIndexForId(id));
            for (PhotoAspectRatio aspectRatio : PhotoAspectRatio.values()) {
                // every ratio has a placement whose SVG is shipped
                ctx.getAssets().open("overlays/" + infos.get(id).get(aspectRatio).filename + ".svg").close();
            }
        }
        assertEquals(0, overlayInfos.getIndexForId(-1));
    }
}

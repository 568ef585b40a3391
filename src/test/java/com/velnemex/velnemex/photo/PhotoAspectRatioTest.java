/*
 * Plain JUnit test of PhotoAspectRatio's two static helpers, run without Robolectric.
 */
package com.velnemex.velnemex.photo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.EnumSet;
import java.util.Set;

/** The photo editor snaps a photo to the nearest ratio and its aspect button cycles the ratios. */
public class PhotoAspectRatioTest {

    @Test
    public void getClosestSnapsToTheNearestRatio() {
        // Camera sizes give 1.33 and 0.75, which snap to the 4:3 pair; 2.5 and 0.5 lie beyond 16:9
        // either way and still snap to it; 1.1 is nearer 1 than 4:3's 1.33.
        assertEquals(PhotoAspectRatio.AR_4x3_LANDSCAPE, PhotoAspectRatio.getClosest(4000f / 3000f));
        assertEquals(PhotoAspectRatio.AR_4x3_PORTRAIT, PhotoAspectRatio.getClosest(2448f / 3264f));
        assertEquals(PhotoAspectRatio.AR_16x9_LANDSCAPE, PhotoAspectRatio.getClosest(2.5f));
        assertEquals(PhotoAspectRatio.AR_16x9_PORTRAIT, PhotoAspectRatio.getClosest(0.5f));
        assertEquals(PhotoAspectRatio.AR_SQUARE, PhotoAspectRatio.getClosest(1.1f));
    }

    @Test
    public void getNextVisitsEveryRatioThenWrapsAround() {
        Set<PhotoAspectRatio> seen = EnumSet.noneOf(PhotoAspectRatio.class);
        // Calling getNext once per value must lead back to the start, and the set shows no value
        // was skipped along the way.
        PhotoAspectRatio aspectRatio = PhotoAspectRatio.AR_16x9_PORTRAIT;
        for (int i = 0; i < PhotoAspectRatio.values().length; i++) {
            aspectRatio = PhotoAspectRatio.getNext(aspectRatio);
            seen.add(aspectRatio);
        }
        assertEquals(PhotoAspectRatio.AR_16x9_PORTRAIT, aspectRatio);
        assertEquals(EnumSet.allOf(PhotoAspectRatio.class), seen);
    }
}

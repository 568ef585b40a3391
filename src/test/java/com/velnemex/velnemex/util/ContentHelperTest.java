/*
 * Checks ContentHelper.getUriPath on a MediaStore image URI and on a file URI. The same media URI
 * is asked twice: with no provider for the media authority it gives null, then, once the
 * MediaProvider below is registered, the path read from its _data column. A file URI gives its
 * decoded path.
 */
package com.velnemex.velnemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picked or saved media reach PhotoEditScreen and the video screens as file paths. */
@RunWith(RobolectricTestRunner.class)
public class ContentHelperTest {

    /** Answers the _data column for any row, as the device's media provider does. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores selection and sort and returns one row built from the URI's last segment, so id
         * 42 gives a path ending in 42.jpg; the projection must have exactly one column or addRow
         * rejects the row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/storage/emulated/0/DCIM/VelneMex/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void mediaStoreAndFileUrisGivePaths() {
        Uri media = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42);
        assertNull(ContentHelper.getUriPath(RuntimeEnvironment.getApplication(), media));

        // Registering under MediaStore.AUTHORITY makes the resolver send the media URI to this
        // provider.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        assertEquals("/storage/emulated/0/DCIM/VelneMex/42.jpg",
                ContentHelper.getUriPath(RuntimeEnvironment.getApplication(), media));
        // %20 comes back as a space, so the path is returned unescaped.
        assertEquals("/sdcard/a b.mp4",
                ContentHelper.getUriPath(RuntimeEnvironment.getApplication(), Uri.parse("file:///sdcard/a%20b.mp4")));
    }
}

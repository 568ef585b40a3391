/*
 * Passes scaled bitmaps and a new mutable copy of the uri list to the listener.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

internal fun pickMultipleImagesScaledCallback(
    listener: (List<Bitmap>, MutableList<Uri>) -> Unit,
    scaledBitmapList: List<Bitmap>,
    uriList: List<Uri>
) {
    listener(scaledBitmapList, uriList.toMutableList())
}

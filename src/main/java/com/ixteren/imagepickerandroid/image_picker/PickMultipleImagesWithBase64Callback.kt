/*
 * Calls the three-argument listener with the scaled bitmaps, a new mutable copy of the uris and
 * the Base64 strings.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

internal fun pickMultipleImagesWithBase64Callback(
    listener: (List<Bitmap>, MutableList<Uri>, List<String>) -> Unit,
    scaledBitmapList: List<Bitmap>,
    uriList: List<Uri>,
    base64List: List<String>
) {
    listener(
        scaledBitmapList,
        uriList.toMutableList(),
        base64List
    )
}

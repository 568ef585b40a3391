/*
 * Delivers bitmaps, a new mutable copy of the uri list and the Base64 strings to the
 * three-argument listener.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

internal fun pickMultipleImagesWithBase64BitmapCallback(
    listener: (List<Bitmap>, MutableList<Uri>, List<String>) -> Unit,
    bitmapList: List<Bitmap>,
    uriList: List<Uri>,
    base64StringList: List<String>
) {
    listener(bitmapList, uriList.toMutableList(), base64StringList)
}

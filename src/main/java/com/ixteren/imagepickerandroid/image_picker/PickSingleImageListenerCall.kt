/*
 * Holds a bitmap, uri and Base64 string and passes all three to the listener when run is called.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

internal class PickSingleImageListenerCall(
    private val listener: (Bitmap, Uri, String) -> Unit,
    private val bitmap: Bitmap,
    private val uri: Uri,
    private val base64: String,
) {
    fun run() = listener(
        bitmap,
        uri,
        base64
    )
}

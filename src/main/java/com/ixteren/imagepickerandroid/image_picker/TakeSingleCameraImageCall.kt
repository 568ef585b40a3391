/*
 * Holds a scaled bitmap and its uri and passes both to the listener when run is called.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

internal class TakeSingleCameraImageCall(
    private val listener: (Bitmap, Uri) -> Unit,
    private val scaledBitmap: Bitmap,
    private val uri: Uri,
) {
    fun run() =
        this.listener(
            this.scaledBitmap,
            this.uri
        )
}

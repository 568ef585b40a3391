/*
 * Holds a scaled bitmap and its Base64 string and passes both to the listener when run is called.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap

internal class TakeSingleCameraBase64Call(
    private val listener: (Bitmap, String) -> Unit,
    private val scaledBitmap: Bitmap,
    private val base64: String,
) {
    fun run() =
        this.listener(
            this.scaledBitmap,
            this.base64
        )
}

/*
 * Passes the scaled bitmap and its URI straight to the listener, called from
 * PickSingleImageCollector on the main dispatcher.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

suspend fun pickSingleImageDeliverCoroutine(listener: (Bitmap, Uri) -> Unit, scaledBitmap: Bitmap, uri: Uri) {
    listener.invoke(scaledBitmap, uri)
}

/*
 * Delivers the scaled bitmap, its URI and its base64 text to the listener, called on the main
 * dispatcher by the launch collector.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

suspend fun pickSingleImageWithBase64ValueDeliverCoroutine(listener: (Bitmap, Uri, String) -> Unit, scaledBitmap: Bitmap, uri: Uri, base64: String) {
    listener.invoke(scaledBitmap, uri, base64)
}

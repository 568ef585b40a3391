/*
 * Last stage of the single-image base64 path, holding the scaled bitmap and URI until the encoded
 * string arrives.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class PickSingleImageWithBase64ValueLaunchCollector(
    private val composableScope: CoroutineScope,
    private val listener: (Bitmap, Uri, String) -> Unit,
    private val scaledBitmap: Bitmap,
    private val uri: Uri) : FlowCollector<String> {
    override suspend fun emit(base64: String) {
        // Each emitted string starts its own main-dispatcher coroutine in composableScope.
        // Delivery is not awaited and does not happen if that scope is already cancelled.
        composableScope.launch(Dispatchers.Main) {
            pickSingleImageWithBase64ValueDeliverCoroutine(listener, scaledBitmap, uri, base64)
        }
    }
}

/*
 * Receives each scaled bitmap from the single-image scaling flow and forwards it with its URI to
 * the listener on the main dispatcher.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class PickSingleImageCollector(
    private val composableScope: CoroutineScope,
    private val listener: (Bitmap, Uri) -> Unit,
    private val uri: Uri
) : FlowCollector<Bitmap> {

    override suspend fun emit(scaledBitmap: Bitmap) {
        // Launching in composableScope lets emit return without waiting for the listener, and the
        // delivery is cancelled along with that scope.
        composableScope.launch(Dispatchers.Main) {
            pickSingleImageDeliverCoroutine(listener, scaledBitmap, uri)
        }
    }
}

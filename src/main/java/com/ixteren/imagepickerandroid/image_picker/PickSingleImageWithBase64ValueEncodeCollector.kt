/*
 * Second stage of the single-image base64 path: for each scaled bitmap, it starts a base64
 * encoding flow and passes the string on to the launch collector.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterNotNull

class PickSingleImageWithBase64ValueEncodeCollector(
    private val bitmap: Bitmap,
    private val composableScope: CoroutineScope,
    private val listener: (Bitmap, Uri, String) -> Unit,
    private val uri: Uri) : FlowCollector<Bitmap> {
    /**
     * Encoding runs once per emitted scaled bitmap. emit suspends until the string flow completes,
     * which holds back further emissions from the scaling flow.
     */
    override suspend fun emit(scaledBitmap: Bitmap) {

        // The base64 value is taken from the original bitmap, the listener receives the scaled one
        val flowString =
            imageHelperMethods.convertBitmapToBase64(bitmap).filterNotNull()
        flowString.collect(PickSingleImageWithBase64ValueLaunchCollector(composableScope, listener, scaledBitmap, uri))
    }
}

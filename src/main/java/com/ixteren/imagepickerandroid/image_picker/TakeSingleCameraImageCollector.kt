/*
 * Receives scaled bitmaps and, for each one, launches a coroutine on the main dispatcher that
 * passes the bitmap and the stored uri to the listener.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class TakeSingleCameraImageCollector(
    private val scope: CoroutineScope,
    private val listener: (Bitmap, Uri) -> Unit,
    private val uri: Uri,
) : FlowCollector<Bitmap> {
    /**
     * emit returns as soon as the coroutine is launched, and let {} discards the Job so that emit
     * returns Unit as FlowCollector requires.
     */
    override suspend fun emit(value: Bitmap) =
        this.scope.launch(Dispatchers.Main) {
            TakeSingleCameraImageCall(
                this@TakeSingleCameraImageCollector.listener,
                value,
                this@TakeSingleCameraImageCollector.uri
            ).run()
        }.let {}
}

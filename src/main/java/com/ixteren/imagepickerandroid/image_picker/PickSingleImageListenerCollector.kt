/*
 * Turns each string emitted by a flow into a call to the listener with the stored bitmap and uri,
 * run through PickSingleImageListenerCall in a coroutine on the main dispatcher. emit returns
 * without waiting for that call, and let {} turns the Job into Unit.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PickSingleImageListenerCollector(
    private val scope: CoroutineScope,
    private val listener: (Bitmap, Uri, String) -> Unit,
    private val bitmap: Bitmap,
    private val uri: Uri,
) : FlowCollector<String> {
    override suspend fun emit(value: String) =
        scope.launch(Dispatchers.Main) {
            PickSingleImageListenerCall(
                listener,
                bitmap,
                uri,
                value
            ).run()
        }.let {}
}

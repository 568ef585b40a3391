/*
 * Collects a flow of Base64 string lists. Each emission launches a Main-dispatcher coroutine in
 * composableScope, which hands the bitmap list and uris fixed at construction, plus the emitted
 * strings, to the listener through pickMultipleImagesWithBase64BitmapCallback.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PickMultipleImagesWithBase64BitmapLauncher(
    private val composableScope: CoroutineScope,
    private val listener: (List<Bitmap>, MutableList<Uri>, List<String>) -> Unit,
    private val bitmapList: List<Bitmap>,
    private val uriList: List<Uri>
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        composableScope.launch(Dispatchers.Main) {
            pickMultipleImagesWithBase64BitmapCallback(
                listener,
                bitmapList,
                uriList,
                value
            )
        }
    }
}

/*
 * Collects Base64 string lists for one scaled bitmap list. Each emission launches a
 * Main-dispatcher coroutine in composableScope, which passes those scaled bitmaps, the uris and
 * the strings to the listener through pickMultipleImagesWithBase64Callback.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PickMultipleImagesWithBase64Launcher(
    private val composableScope: CoroutineScope,
    private val listener: (List<Bitmap>, MutableList<Uri>, List<String>) -> Unit,
    private val scaledBitmapList: List<Bitmap>,
    private val uriList: List<Uri>
) :  FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        composableScope.launch(Dispatchers.Main) {
            pickMultipleImagesWithBase64Callback(
                listener,
                scaledBitmapList,
                uriList,
                value
            )
        }
    }
}

/*
 * Receives each scaled bitmap list from the loader's flow. For every emission it launches a
 * Main-dispatcher coroutine in composableScope, which passes that list and the uris to the
 * listener.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PickMultipleImagesScaledCollector(
    private val composableScope: CoroutineScope,
    private val listener: (List<Bitmap>, MutableList<Uri>) -> Unit,
    private val uriList: List<Uri>
) : FlowCollector<List<Bitmap>> {
    override suspend fun emit(value: List<Bitmap>) {
        composableScope.launch(Dispatchers.Main) {
            pickMultipleImagesScaledCallback(
                listener,
                value,
                uriList
            )
        }
    }
}

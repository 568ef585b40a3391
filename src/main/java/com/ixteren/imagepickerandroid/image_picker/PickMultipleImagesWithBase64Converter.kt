/*
 * Collects each scaled bitmap list, converts it to Base64 strings, and forwards both to a
 * PickMultipleImagesWithBase64Launcher for delivery on the main dispatcher.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterNotNull

internal class PickMultipleImagesWithBase64Converter(
    private val composableScope: CoroutineScope,
    private val listener: (List<Bitmap>, MutableList<Uri>, List<String>) -> Unit,
    private val uriList: List<Uri>
) : FlowCollector<List<Bitmap>> {
    override suspend fun emit(value: List<Bitmap>) {
        // The emitted list is passed as scaledBitmapList, so the bitmaps and strings given to the
        // listener come from the same emission; null string lists are dropped.
        imageHelperMethods.convertListOfBitmapsToListOfBase64(value).filterNotNull().collect(
           PickMultipleImagesWithBase64Launcher(
               composableScope = composableScope,
               listener = listener,
               uriList = uriList,
               scaledBitmapList = value
           )
        )
    }

}

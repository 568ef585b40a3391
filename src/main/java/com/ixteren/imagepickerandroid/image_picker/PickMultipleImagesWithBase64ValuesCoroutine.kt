/*
 * Turns picked URIs into bitmaps, then either scales the bitmaps or encodes them to base64. The
 * flow's output goes to a collector that reports bitmaps, URIs and strings to the listener.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.ixteren.imagepickerandroid.utils.image_helper_methods.ScaleBitmapModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull

suspend fun pickMultipleImagesWithBase64ValuesCoroutine(uriList: List<Uri>, scaleBitmapModel: ScaleBitmapModel?, context: Context, composableScope: CoroutineScope, listener: (List<Bitmap>, List<Uri>, List<String>) -> Unit) {

    // URIs whose conversion returns null are skipped, so bitmaps can be shorter than uriList.
    // uriList is still passed on whole.
    val bitmaps = mutableListOf<Bitmap>()
    if (uriList.isNotEmpty()) {
        uriList.forEach { uri ->
            val bitmap = imageHelperMethods.convertUriToBitmap(context.contentResolver, uri)
            if (bitmap != null) {
                bitmaps.add(bitmap)
            }
        }
    }
    var flow: Flow<List<Bitmap>>
    // With a scale model, the scaled list goes to PickMultipleImagesWithBase64Converter. Without
    // one, the unscaled bitmaps are encoded directly.
    if (scaleBitmapModel != null) {
        flow =
            imageHelperMethods.scaleBitmapList(bitmaps, scaleBitmapModel).filterNotNull()
    } else {
        val flowString =
            imageHelperMethods.convertListOfBitmapsToListOfBase64(bitmaps).filterNotNull()
        flowString.collect(
            PickMultipleImagesWithBase64BitmapLauncher(
                composableScope,
                listener,
                bitmaps,
                uriList
            )
        )
        // The return keeps the collect call below from running, because flow is never assigned on
        // this branch.
        return
    }
    flow.collect(PickMultipleImagesWithBase64Converter(composableScope, listener, uriList))
}

/*
 * Turns each picked uri into a bitmap. With no scale model, it hands the unscaled list to the
 * listener. With a scale model, it collects the scaled-list flow through
 * PickMultipleImagesScaledCollector. In both cases the listener runs in a coroutine launched on
 * Dispatchers.Main inside composableScope.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.ixteren.imagepickerandroid.utils.image_helper_methods.ScaleBitmapModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** Function to handle multiple image activity result when multiple are to be picked*/
internal suspend fun pickMultipleImagesLoader(
    uriList: List<Uri>,
    scaleBitmapModel: ScaleBitmapModel?,
    composableScope: CoroutineScope,
    context: Context,
    listener: (List<Bitmap>, MutableList<Uri>) -> Unit
) {
    val bitmapList: MutableList<Bitmap> = mutableListOf()
    if (uriList.isNotEmpty()) {
        // A uri whose conversion returns null is skipped, so bitmapList can be shorter than
        // uriList while the listener still receives every uri.
        uriList.forEach { uri ->
            imageHelperMethods.convertUriToBitmap(
                contentResolver = context.contentResolver,
                uri = uri
            )?.let { bitmap ->
                bitmapList.add(bitmap)
            }
        }
    }
    if (scaleBitmapModel != null) {
        val bitmapListFlow: Flow<List<Bitmap>> =
            imageHelperMethods.scaleBitmapList(bitmapList, scaleBitmapModel).filterNotNull()
        // collect suspends this function until the scaling flow completes, and null emissions have
        // already been dropped.
        bitmapListFlow.collect(
            PickMultipleImagesScaledCollector(
                composableScope,
                listener,
                uriList
            )
        )
    } else {
        composableScope.launch(Dispatchers.Main) {
            pickMultipleImagesBitmapCallback(
                listener,
                bitmapList,
                uriList
            )
        }
    }
}

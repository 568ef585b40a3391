/*
 * Scales one bitmap and drops null results. PickSingleImageCollector then passes each scaled
 * bitmap, with the given URI, to the listener on the main dispatcher.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

import com.ixteren.imagepickerandroid.utils.image_helper_methods.ScaleBitmapModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull

suspend fun pickSingleImageCoroutine(bitmap: Bitmap, scaleBitmapModel: ScaleBitmapModel, composableScope: CoroutineScope, listener: (Bitmap, Uri) -> Unit, uri: Uri) {

    val flow =
        imageHelperMethods.scaleBitmap(bitmap, scaleBitmapModel).filterNotNull()
    // collect suspends until the scaling flow completes.
    flow.collect(PickSingleImageCollector(composableScope, listener, uri))
}

/*
 * Scales one bitmap and, for each non-null result, has
 * PickSingleImageWithBase64ValueEncodeCollector encode the original bitmap to base64. The listener
 * then gets the scaled bitmap, URI and string.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

import com.ixteren.imagepickerandroid.utils.image_helper_methods.ScaleBitmapModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull

suspend fun pickSingleImageWithBase64ValueCoroutine(bitmap: Bitmap, scaleBitmapModel: ScaleBitmapModel, composableScope: CoroutineScope, listener: (Bitmap, Uri, String) -> Unit, uri: Uri) {

    val flow =
        imageHelperMethods.scaleBitmap(bitmap, scaleBitmapModel).filterNotNull()
    // The unscaled bitmap is handed over too, because the encoding works from it.
    flow.collect(PickSingleImageWithBase64ValueEncodeCollector(bitmap, composableScope, listener, uri))
}

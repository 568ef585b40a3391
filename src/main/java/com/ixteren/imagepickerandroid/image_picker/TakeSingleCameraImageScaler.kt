/*
 * Scales the bitmap with the given ScaleBitmapModel through imageHelperMethods, skips null
 * results, and hands each scaled bitmap to a TakeSingleCameraImageCollector, which reports it with
 * the uri on the main thread.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri
import com.ixteren.imagepickerandroid.utils.image_helper_methods.ScaleBitmapModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull

internal class TakeSingleCameraImageScaler(
    private val bitmap: Bitmap,
    private val scaleBitmapModel: ScaleBitmapModel,
    private val scope: CoroutineScope,
    private val listener: (Bitmap, Uri) -> Unit,
    private val uri: Uri,
) {
    suspend fun run() =
        imageHelperMethods
            .scaleBitmap(
                this.bitmap,
                this.scaleBitmapModel
            )
            .filterNotNull()
            .collect(
                TakeSingleCameraImageCollector(
                    this.scope,
                    this.listener,
                    this.uri
                )
            )
}

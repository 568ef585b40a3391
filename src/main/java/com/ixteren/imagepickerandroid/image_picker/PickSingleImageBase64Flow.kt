/*
 * Converts the bitmap to Base64 through imageHelperMethods, drops null results, and passes each
 * remaining string to a launch collector along with the original bitmap and uri.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull

internal class PickSingleImageBase64Flow(
    private val bitmap: Bitmap,
    private val scope: CoroutineScope,
    private val listener: (Bitmap, Uri, String) -> Unit,
    private val uri: Uri,
) {
    suspend fun run() {
        // run suspends until the conversion flow has completed.
        imageHelperMethods
            .convertBitmapToBase64(this.bitmap)
            .filterNotNull()
            .collect(
                PickSingleImageWithBase64ValueLaunchCollector(
                    scope,
                    listener,
                    this.bitmap,
                    this.uri
                )
            )
    }
}

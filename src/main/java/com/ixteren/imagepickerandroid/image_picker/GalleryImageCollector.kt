/*
 * Forwards each emitted string to the listener's single-gallery-image callback, along with the
 * bitmap and URI fixed at construction; skipped without a listener.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector

internal class GalleryImageCollector(
    private val picker: ImagePicker, private val bitmap: Bitmap, private val uri: Uri
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        picker.imagePickerInterface?.onGallerySingleImageWithBase64Value(bitmap, uri, value)
    }
}

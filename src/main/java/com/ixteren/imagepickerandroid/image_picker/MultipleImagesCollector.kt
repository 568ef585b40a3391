/*
 * Passes each emitted list of strings, with the stored bitmaps and a mutable copy of the URI list,
 * to the listener's multiple-gallery-images callback.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector

internal class MultipleImagesCollector(
    private val picker: ImagePicker,
    private val bitmapList: MutableList<Bitmap>,
    private val uris: List<Uri>
) : FlowCollector<List<String>> {

    override suspend fun emit(value: List<String>) {
        picker.imagePickerInterface?.onMultipleGalleryImagesWithBase64Value(
            bitmapList, uris.toMutableList(), value
        )
    }
}

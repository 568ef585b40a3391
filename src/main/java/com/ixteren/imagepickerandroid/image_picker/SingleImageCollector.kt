package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emission forwards the construction-time URI and the emitted (scaled) bitmap to picker.handleImage.
 */
internal class SingleImageCollector(
    private val picker: ImagePicker, private val uri: Uri
) : FlowCollector<Bitmap?> {

    override suspend fun emit(value: Bitmap?) {
        picker.handleImage(uri, value)
    }
}

package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emission hands the emitted (scaled) bitmap to picker.handleCameraImage.
 */
internal class CameraBitmapCollector(
    private val picker: ImagePicker
) : FlowCollector<Bitmap> {

    override suspend fun emit(value: Bitmap) {
        picker.handleCameraImage(value)
    }
}

/*
 * Passes each emitted string with the construction-time bitmap to the picker's listener, doing
 * nothing when imagePickerInterface is null.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

internal class CameraImageCollector(
    private val picker: ImagePicker, private val bitmap: Bitmap
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        picker.imagePickerInterface?.onCameraImageWithBase64Value(bitmap, value)
    }
}

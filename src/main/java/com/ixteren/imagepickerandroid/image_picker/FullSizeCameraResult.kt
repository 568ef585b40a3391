/*
 * Completes a full-size camera capture. If the capture succeeded and an output URI is set,
 * processAndSaveRotatedImage rewrites the image at that URI, and its result becomes the reported
 * success. Any exception reports failure instead. The listener is then called on the main
 * dispatcher with the URI and the final flag.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun handleFullSizeCameraResult(picker: ImagePicker, success: Boolean) {
    Log.d("ImagePicker", "handleFullSizeCameraResult: success=$success, currentCameraOutputUri=${picker.currentCameraOutputUri}")
    
    var finalSuccess = success
    if (success && picker.currentCameraOutputUri != null) {
        try {
            // Falls back to the fragment's activity; if neither gives a resolver, the incoming
            // success value is kept unchanged.
            val contentResolver = picker.fragmentActivity?.contentResolver
                ?: picker.fragment?.requireActivity()?.contentResolver
            if (contentResolver != null) {
                Log.d("ImagePicker", "About to process and save rotated image to URI: ${picker.currentCameraOutputUri}")
                finalSuccess = picker.imageHelperMethods.processAndSaveRotatedImage(contentResolver, picker.currentCameraOutputUri!!)
                Log.d("ImagePicker", "processAndSaveRotatedImage returned: $finalSuccess")
            }
        } catch (e: Exception) {
            Log.e("ImagePicker", "Error in handleFullSizeCameraResult", e)
            finalSuccess = false
        }
    }
    
    picker.coroutineScope.launch(Dispatchers.Main) {
        Log.d("ImagePicker", "Calling onCameraImageFullSize with URI: ${picker.currentCameraOutputUri}, success: $finalSuccess")
        picker.imagePickerInterface?.onCameraImageFullSize(
            picker.currentCameraOutputUri, finalSuccess
        )
        // Cleared only inside the launched block, after the callback has read it, so the URI stays
        // set until then.
        picker.currentCameraOutputUri = null // Reset for the next capture
    }
}

/*
 * Reads a bitmap from the camera intent's extras, optionally scales it, then hands the intent's
 * data URI to handleCameraVideo.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.content.Intent

internal suspend fun ImagePicker.handleVideoFromCameraWithScaling(intent: Intent) {
    val cameraImageUri = intent.data
    val cameraBitmap = imageHelperMethods.getExtrasBitmapAccordingWithSDK(intent)

    if (scaleBitmapModelForCameraImage != null) {
        // handleCameraVideo runs once per value the scaling flow emits, always with the same URI.
        imageHelperMethods.scaleBitmap(cameraBitmap, scaleBitmapModelForCameraImage!!).collect {
            handleCameraVideo(cameraImageUri)
        }
    } else {
        handleCameraVideo(cameraImageUri)
    }
}

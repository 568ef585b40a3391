/*
 * Declares one callback per kind of result ImagePicker can report, with Base64 variants that also
 * carry the encoded strings. The full-size camera callback gets the output uri and a success flag
 * instead of a bitmap.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

/**
 * Receives the picker's results. A null bitmap or uri reports a cancel or a failure.
 */
interface ImagePickerInterface {
    fun onCameraImage(bitmap: Bitmap?)
    fun onCameraImageFullSize(uri: Uri?, success: Boolean)
    fun onGallerySingleImage(bitmap: Bitmap?, uri: Uri?)
    fun onCameraVideo(uri: Uri?)
    fun onGallerySingleVideo(uri: Uri?)
    fun onGallerySingleImageWithBase64Value(bitmap: Bitmap?, uri: Uri?, base64Value: String?)
    fun onCameraImageWithBase64Value(bitmap: Bitmap?, base64Value: String?)
    fun onMultipleGalleryImages(bitmaps: List<Bitmap>?, uris: MutableList<Uri>?)
    fun onMultipleGalleryImagesWithBase64Value(bitmaps: List<Bitmap>?, uris: MutableList<Uri>?, base64Values: List<String>?)
    fun onPermanentCameraPermissionDenied()
}

/*
 * Chooses by MIME type prefix: a picked image is decoded and its bitmap and URI go to
 * onGallerySingleImage, while a picked video's URI goes to onGallerySingleVideo. No scaling is
 * applied here, and the function is not suspending.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.content.ContentResolver
import android.net.Uri

internal fun handlePickSingleImageOrVideo(picker: ImagePicker, uri: Uri?, contentResolver: ContentResolver) {
    try {
        uri?.let {
            val mimeType = contentResolver.getType(it).toString()
            
            when {
                mimeType.startsWith("image") -> {
                    val bitmap = picker.imageHelperMethods.convertUriToBitmap(contentResolver, it)
                    picker.imagePickerInterface?.onGallerySingleImage(bitmap, it)
                }
                mimeType.startsWith("video") -> {
                    picker.imagePickerInterface?.onGallerySingleVideo(it)
                }
                else -> {
                    // Not an image or video, do nothing
                }
            }
        } ?: run {
            // User canceled or did not pick an image or video
            picker.imagePickerInterface?.onGallerySingleImage(null, null)
        }
    } catch (e: Exception) {
        // Decoding or lookup failures are reported the same way as a cancelled pick.
        e.printStackTrace()
        picker.imagePickerInterface?.onGallerySingleImage(null, null)
    }
}

/*
 * Routes a single picked item by its MIME type. Images are decoded to a bitmap and either scaled
 * through a flow into SingleImageCollector or passed straight to handleImage; videos go to the
 * video callback. A null URI or any exception reports onGallerySingleImage(null, null).
 */
package com.ixteren.imagepickerandroid.image_picker

import android.content.ContentResolver
import android.net.Uri

internal suspend fun handlePickSingleImage(picker: ImagePicker, uri: Uri?, contentResolver: ContentResolver) {
    try {
        uri?.let {
            // toString turns a null type into the string "null", which matches neither prefix, so
            // items of unknown type are silently ignored.
            val mimeType = contentResolver.getType(it).toString()
            
            when {
                mimeType.startsWith("image") -> {
                    val bitmap = picker.imageHelperMethods.convertUriToBitmap(contentResolver, it)
                    
                    // Scaling happens only when a scale model is configured; each scaled bitmap
                    // then reaches handleImage with the same URI.
                    if (picker.scaleBitmapModelForSingleImage != null) {
                        val flow = picker.imageHelperMethods.scaleBitmap(bitmap,
                            picker.scaleBitmapModelForSingleImage!!
                        )
                        flow.collect(SingleImageCollector(picker, it))
                    } else {
                        picker.handleImage(it, bitmap)
                    }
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
        e.printStackTrace()
        picker.imagePickerInterface?.onGallerySingleImage(null, null)
    }
}

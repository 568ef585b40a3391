/*
 * Decodes gallery URIs into bitmaps on the Default dispatcher, optionally scales them, and passes
 * bitmaps plus the original URIs to handleMultipleImages; empty input or any exception reports
 * nulls.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ImagePicker.loadMultipleImages(uris: List<Uri>?, contentResolver: ContentResolver) {
    try {
        if (uris.isNullOrEmpty()) {
            imagePickerInterface?.onMultipleGalleryImages(null, null)
            return
        }

        val galleryBitmaps = mutableListOf<Bitmap>()

        withContext(Dispatchers.Default) {
            uris.forEach {
                val galleryBitmap = imageHelperMethods.convertUriToBitmap(contentResolver, it)
                // URIs that decode to null are skipped, so galleryBitmaps can be shorter than uris
                // and their indexes may not line up.
                galleryBitmap?.let { bitmap -> galleryBitmaps.add(bitmap) }
            }
        }

        if (scaleBitmapModelForMultipleImages == null) {
            handleMultipleImages(galleryBitmaps, uris)
            return
        }

        imageHelperMethods.scaleBitmapList(galleryBitmaps, scaleBitmapModelForMultipleImages!!).collect {
            // A null emission falls back to the unscaled bitmaps.
            handleMultipleImages(it?.toMutableList() ?: galleryBitmaps, uris)
        }

    } catch (e: Exception) {
        e.printStackTrace()
        imagePickerInterface?.onMultipleGalleryImages(null, null)
    }
}

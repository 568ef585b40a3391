/*
 * Reports a picked video's URI to onGallerySingleVideo without checking its type; a null URI or an
 * exception reports null instead.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.net.Uri

internal fun handlePickSingleVideo(picker: ImagePicker, uri: Uri?) {
    try {
        uri?.let {
            picker.imagePickerInterface?.onGallerySingleVideo(it)
        } ?: run {
            picker.imagePickerInterface?.onGallerySingleVideo(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        picker.imagePickerInterface?.onGallerySingleVideo(null)
    }
}

package com.ixteren.imagepickerandroid.image_picker

import android.graphics.Bitmap
import android.net.Uri

/** Function to hand the unscaled bitmaps and the uris to the listener*/
internal fun pickMultipleImagesBitmapCallback(
    listener: (List<Bitmap>, MutableList<Uri>) -> Unit,
    bitmapList: List<Bitmap>,
    uriList: List<Uri>
) {
    // A fresh copy, so the listener may mutate it without touching uriList.
    listener(bitmapList, uriList.toMutableList())
}

package com.ixteren.imagepickerandroid.utils.image_helper_methods

/** The size, in pixels, that picked or captured bitmaps are stretched to. */
data class ScaleBitmapModel(val width: Int, val height: Int)

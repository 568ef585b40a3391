/*
 * Decodes images from content URIs into bitmaps, reads a bitmap extra from an intent, encodes
 * bitmaps as Base64 JPEG text, scales them, writes them to temporary PNG files and corrects their
 * orientation from EXIF metadata. The Flow-returning helpers each emit a single value, run their
 * work on Dispatchers.Default and turn their failures into a null emission. The other helpers run
 * on the caller's thread. getBitmapWithCorrectRotation falls back to convertUriToBitmap when its
 * own path throws, and processAndSaveRotatedImage decodes through convertUriToBitmap before
 * overwriting the source URI. No state is kept between calls.
 */
package com.ixteren.imagepickerandroid.utils.image_helper_methods

import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Has no fields, so one instance can be shared and its methods called in any order.
 */
internal class ImageHelperMethods {

    /**
     * A null uri gives null without touching the resolver. Decoding errors from ImageDecoder are
     * not caught here and reach the caller.
     */
    internal fun convertUriToBitmap(contentResolver: ContentResolver, uri: Uri?): Bitmap? {
        val source = uri?.let { ImageDecoder.createSource(contentResolver, it) }
        return source?.let { ImageDecoder.decodeBitmap(it) }
    }

    /**
     * Reads the bitmap stored under the "data" extra. The result is null when there are no extras,
     * the key is missing or the value is not a Bitmap.
     */
    internal fun getExtrasBitmapAccordingWithSDK(intent: Intent): Bitmap? {
        // On API 33 and above the typed getParcelable overload checks the class itself. Older
        // levels use the untyped get with a safe cast, so a non-Bitmap value becomes null instead
        // of throwing.
        return if (Build.VERSION.SDK_INT >= 33) {
            intent.extras?.getParcelable("data", Bitmap::class.java)
        } else {
            intent.extras?.get("data") as? Bitmap
        }
    }

    /**
     * Emits once. It emits null for a null bitmap or when compression or encoding throws, and
     * otherwise emits the Base64 text of a full-quality JPEG.
     */
    internal fun convertBitmapToBase64(bitmap: Bitmap?): Flow<String?> {
        return flow {
            if (bitmap == null)
                emit(null)
            else {
                try {
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    // JPEG has no alpha channel, so transparent pixels do not keep their
                    // transparency in the encoded output.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                    val byteArray = byteArrayOutputStream.toByteArray()
                    // Base64.DEFAULT wraps the output with line breaks, so the string is not a
                    // single unbroken line.
                    val encode = Base64.encodeToString(byteArray, Base64.DEFAULT)
                    emit(encode)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    emit(null)
                }
            }
        }.flowOn(Dispatchers.Default)
    }

    /**
     * A null list emits null and an empty list emits an empty list. One failing bitmap discards
     * the whole batch and emits null instead of a partial list.
     */
    internal fun convertListOfBitmapsToListOfBase64(bitmapList: List<Bitmap>?): Flow<List<String>?> {
        return flow {
            if (bitmapList == null)
                emit(null)
            else {
                try {
                    val mList = mutableListOf<String>()
                    // Each bitmap gets its own output stream so its bytes are never appended to
                    // the previous image's bytes.
                    bitmapList.forEach { bitmap ->
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                        val byteArray = byteArrayOutputStream.toByteArray()
                        val encode = Base64.encodeToString(byteArray, Base64.DEFAULT)
                        mList.add(encode)
                    }
                    emit(mList)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    emit(null)
                }
            }
        }.flowOn(Dispatchers.Default)
    }

    /**
     * Resizes to exactly width by height with filtering on, ignoring aspect ratio. For example,
     * 4000x3000 scaled to 500x500 comes out squashed square. Invalid sizes such as zero make
     * createScaledBitmap throw, and the flow then emits null.
     */
    internal fun scaleBitmap(bitmap: Bitmap?, scaleBitmapModel: ScaleBitmapModel): Flow<Bitmap?> {
        return flow {
            if (bitmap == null)
                emit(null)
            else {
                try {
                    val scaledBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        scaleBitmapModel.width,
                        scaleBitmapModel.height,
                        true
                    )
                    emit(scaledBitmap)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    emit(null)
                }
            }
        }.flowOn(Dispatchers.Default)
    }

    /**
     * Unlike the single-bitmap version, the list cannot be null. As in the Base64 batch helper, an
     * exception on any element makes the flow emit null for the whole list.
     */
    internal fun scaleBitmapList(bitmapList: List<Bitmap>, scaleBitmapModel: ScaleBitmapModel): Flow<List<Bitmap>?> {
        return flow {
            // Every bitmap is scaled with the same target width and height.
            try {
                val mList = mutableListOf<Bitmap>()
                bitmapList.forEach { bitmap ->
                    val scaledBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        scaleBitmapModel.width,
                        scaleBitmapModel.height,
                        true
                    )
                    mList.add(scaledBitmap)
                }
                emit(mList)
            } catch (exception: Exception) {
                exception.printStackTrace()
                emit(null)
            }
        }.flowOn(Dispatchers.Default)
    }

    internal fun getUriFromBitmap(bitmap: Bitmap): Uri? {
        // Each call creates a new uniquely named file with the "image" prefix and ".png" suffix,
        // and nothing here deletes it.
        val tempFile = File.createTempFile("image", ".png")
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect and the alpha channel is kept.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val bitmapData = byteArrayOutputStream.toByteArray()
        // use closes the stream even if write throws.
        FileOutputStream(tempFile).use { fileOutPutStream ->
            fileOutPutStream.write(bitmapData)
            fileOutPutStream.flush()
        }
        return Uri.fromFile(tempFile)
    }

    /**
     * Decodes the image, then turns or mirrors it according to the EXIF orientation tag. If
     * decoding or transforming throws, it returns plain ImageDecoder output instead, which can
     * itself throw.
     */
    internal fun getBitmapWithCorrectRotation(contentResolver: ContentResolver, uri: Uri): Bitmap? {
        return try {
            Log.d("ImageHelperMethods", "Getting bitmap with correct rotation for URI: $uri")
            
            // Decode the bitmap with BitmapFactory, which leaves the EXIF orientation unapplied
            val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IllegalStateException("Could not decode image for URI: $uri")
            
            Log.d("ImageHelperMethods", "Original bitmap size: ${bitmap.width}x${bitmap.height}")
            
            // Get EXIF orientation to determine which transformation to apply
            val exifOrientation = try {
                // A second stream is opened because the first one was consumed and closed by the
                // decode step. EXIF parsing needs to read from the start of the file.
                val inputStream = contentResolver.openInputStream(uri)
                if (inputStream != null) {
                    val orientation = inputStream.use {
                        val exifInterface = ExifInterface(it)
                        exifInterface.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL
                        )
                    }
                    orientation
                } else {
                    Log.w("ImageHelperMethods", "Could not open input stream for URI: $uri")
                    // Fallback: without EXIF data the decoded orientation is kept
                    ExifInterface.ORIENTATION_NORMAL
                }
            } catch (e: Exception) {
                Log.e("ImageHelperMethods", "Error reading EXIF data", e)
                // Fallback: without EXIF data the decoded orientation is kept
                ExifInterface.ORIENTATION_NORMAL
            }
            
            Log.d("ImageHelperMethods", "EXIF orientation: $exifOrientation")
            
            // Transform the bitmap based on EXIF orientation
            val matrix = Matrix()
            // Tag values with no branch here, such as ORIENTATION_UNDEFINED, leave the matrix as
            // identity.
            when (exifOrientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    Log.d("ImageHelperMethods", "Rotating 90 degrees")
                    matrix.postRotate(90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    Log.d("ImageHelperMethods", "Rotating 180 degrees")
                    matrix.postRotate(180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    Log.d("ImageHelperMethods", "Rotating 270 degrees")
                    matrix.postRotate(270f)
                }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                    Log.d("ImageHelperMethods", "Flipping horizontally")
                    // preScale on a fresh identity matrix acts the same as postScale. A negative x
                    // scale mirrors left to right.
                    matrix.preScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    Log.d("ImageHelperMethods", "Flipping vertically")
                    matrix.preScale(1f, -1f)
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    Log.d("ImageHelperMethods", "Transpose transformation")
                    // postScale runs after the rotation, so each pixel is turned 90° first and
                    // then mirrored horizontally. Swapping these two calls gives a different
                    // result.
                    matrix.postRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    Log.d("ImageHelperMethods", "Transverse transformation")
                    // This is the same rotate-then-mirror order as TRANSPOSE, with the rotation
                    // reversed to -90°.
                    matrix.postRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
                else -> {
                    Log.d("ImageHelperMethods", "No rotation needed")
                }
            }
            
            // Apply the transformation if needed
            val result = if (exifOrientation != ExifInterface.ORIENTATION_NORMAL) {
                Log.d("ImageHelperMethods", "Applying transformation")
                // createBitmap applies the matrix and moves the result back to non-negative
                // coordinates. For example, a 4000x3000 image tagged ROTATE_90 comes out
                // 3000x4000. With an identity matrix, such as for UNDEFINED, it makes a copy that
                // still has the same size.
                val transformedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                transformedBitmap
            } else {
                Log.d("ImageHelperMethods", "Using original bitmap")
                // With no transformation the decoded bitmap is returned itself, not a copy.
                bitmap
            }
            
            result
        } catch (e: Exception) {
            // Any failure above, including a missing stream or a null decode, ends up on this
            // fallback path.
            Log.e("ImageHelperMethods", "Error getting bitmap with correct rotation", e)
            // Fallback to plain decoding
            convertUriToBitmap(contentResolver, uri)
        }
    }

    /**
     * Returns true only when the bitmap was decoded, the output stream opened and compress
     * reported success. Every error is logged and turned into false.
     */
    internal fun processAndSaveRotatedImage(contentResolver: ContentResolver, uri: Uri): Boolean {
        return try {
            Log.d("ImageHelperMethods", "Processing and saving rotated image for URI: $uri")
            
            // Get the original bitmap
            val bitmap = convertUriToBitmap(contentResolver, uri)
            
            if (bitmap != null) {
                Log.d("ImageHelperMethods", "Original bitmap size: ${bitmap.width}x${bitmap.height}")
                
                // Rotation is skipped; the original image is re-saved
                Log.d("ImageHelperMethods", "TEMPORARILY SKIPPING ROTATION - just re-saving original image")
                val finalBitmap = bitmap
                
                // Save the bitmap back to the original URI
                val outputStream = contentResolver.openOutputStream(uri, "wt")
                if (outputStream != null) {
                    try {
                        // Quality 90 re-encodes the image lossily. Running this on the same URI
                        // again and again loses more detail each time.
                        val compressed = finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                        outputStream.flush()
                        outputStream.close()
                        Log.d("ImageHelperMethods", "Compression result: $compressed, saved to URI: $uri")
                        compressed
                    } catch (e: Exception) {
                        Log.e("ImageHelperMethods", "Error during compression", e)
                        // The stream is closed on this path too, so a failed compress does not
                        // leave the descriptor open.
                        outputStream.close()
                        false
                    }
                } else {
                    Log.e("ImageHelperMethods", "Could not open output stream for URI: $uri")
                    false
                }
            } else {
                Log.e("ImageHelperMethods", "Failed to get original bitmap")
                false
            }
        } catch (e: Exception) {
            // The outer catch covers errors from decoding and from opening the output stream.
            Log.e("ImageHelperMethods", "Error processing and saving image", e)
            false
        }
    }

}

/*
 * Registers AndroidX activity-result launchers on an activity or a fragment, starts them on
 * request, and passes each result through a handler to the callback interface. Each init method
 * must run before its matching pick or take method, which dereferences the launcher with !!, and
 * registration has to happen before the host is started, as the activity-result API requires.
 * Results that need suspending work are handled in a coroutine launched in the given scope. Base64
 * and scaled output come from helper flows collected into collector objects, which make the
 * callback. The pending camera output uri is one file-level variable that every ImagePicker shares
 * through its property.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixteren.imagepickerandroid.utils.image_helper_methods.ImageHelperMethods
import com.ixteren.imagepickerandroid.utils.image_helper_methods.ScaleBitmapModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** Shared by the helpers that are not given a picker. */
internal val imageHelperMethods = ImageHelperMethods()

/** The uri the camera writes its full-size photo to, until the result has been reported. */
internal var currentCameraOutputUri: Uri? = null

/**
 * Picks images and videos from the gallery or takes them with the camera, and reports the
 * results to [imagePickerInterface]. Give either a [fragmentActivity] or a [fragment]; the
 * launchers are registered on it by the init...ResultLauncher methods, which must run before the
 * matching pick or take method. A scale model, when given, stretches those bitmaps to its size.
 * The Base64 flags send images to the ...WithBase64Value callbacks instead of the plain ones.
 * No result path reads the fourth flag.
 */
class ImagePicker(
    internal val fragmentActivity: FragmentActivity?,
    internal val fragment: Fragment?,
    internal val coroutineScope: CoroutineScope,
    internal val scaleBitmapModelForSingleImage: ScaleBitmapModel?,
    internal val scaleBitmapModelForMultipleImages: ScaleBitmapModel?,
    internal val scaleBitmapModelForCameraImage: ScaleBitmapModel?,
    private val shouldReturnBase64ForSingleImage: Boolean,
    private val shouldReturnBase64ForMultipleImages: Boolean,
    private val shouldReturnBase64ForCameraImage: Boolean,
    private val fourthFlag: Boolean,
    internal val imagePickerInterface: ImagePickerInterface?
) {
    /**
     * Shadows the file-level helper inside the class, so the handlers below use this instance.
     */
    internal val imageHelperMethods = ImageHelperMethods()

    /**
     * Reads and writes the file-level variable, so a uri set by one picker is what any other
     * picker sees.
     */
    internal var currentCameraOutputUri: Uri?
        get() = com.ixteren.imagepickerandroid.image_picker.currentCameraOutputUri
        set(value) {
            com.ixteren.imagepickerandroid.image_picker.currentCameraOutputUri = value
        }

    /**
     * Each launcher is null until its init method registers it.
     */
    private var pickSingleImageOrVideoLauncher: ActivityResultLauncher<Array<String>>? = null
    private var pickSingleImageLauncher: ActivityResultLauncher<String>? = null
    private var pickSingleVideoLauncher: ActivityResultLauncher<String>? = null
    private var pickMultipleImagesLauncher: ActivityResultLauncher<String>? = null
    private var takePhotoLauncher: ActivityResultLauncher<Void?>? = null
    private var takeFullSizePhotoLauncher: ActivityResultLauncher<Uri>? = null
    private var takeVideoLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Looked up on each use: the activity if given, else the fragment's host activity, where
     * requireActivity throws if the fragment is not attached.
     */
    private val contentResolver: ContentResolver
        get() = (fragmentActivity ?: fragment!!.requireActivity()).contentResolver

    /**
     * Uses the activity when it is non-null and falls back to the fragment; with both null the !!
     * throws NullPointerException.
     */
    private fun <I, O> register(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>) =
        fragmentActivity?.registerForActivityResult(contract, callback)
            ?: fragment!!.registerForActivityResult(contract, callback)

    fun initPickSingleImageOrVideoFromGalleryResultLauncher() {
        // OpenDocument gives a null uri when the user cancels; the handler is called directly,
        // outside the coroutine scope.
        pickSingleImageOrVideoLauncher = register(ActivityResultContracts.OpenDocument()) { uri ->
            handlePickSingleImageOrVideo(this, uri, contentResolver)
        }
    }

    fun initPickSingleImageFromGalleryResultLauncher() {
        pickSingleImageLauncher = register(ActivityResultContracts.GetContent()) { uri ->
            coroutineScope.launch { handlePickSingleImage(this@ImagePicker, uri, contentResolver) }
        }
    }

    fun initPickSingleVideoFromGalleryResultLauncher() {
        pickSingleVideoLauncher = register(ActivityResultContracts.GetContent()) { uri ->
            handlePickSingleVideo(this, uri)
        }
    }

    fun initPickMultipleImagesFromGalleryResultLauncher() {
        // GetMultipleContents gives an empty list on cancel, which still reaches
        // loadMultipleImages.
        pickMultipleImagesLauncher = register(ActivityResultContracts.GetMultipleContents()) { uris ->
            coroutineScope.launch { loadMultipleImages(uris, contentResolver) }
        }
    }

    fun initTakePhotoWithCameraResultLauncher() {
        // TakePicturePreview returns a small preview bitmap, or null on cancel, not a file.
        takePhotoLauncher = register(ActivityResultContracts.TakePicturePreview()) { bitmap ->
            coroutineScope.launch { handleCameraPhoto(bitmap) }
        }
    }

    fun initTakeFullSizePhotoWithCameraResultLauncher() {
        // TakePicture writes the photo to the uri given at launch and reports only whether it
        // succeeded.
        takeFullSizePhotoLauncher = register(ActivityResultContracts.TakePicture()) { success ->
            handleFullSizeCameraResult(this, success)
        }
    }

    fun initTakeVideoWithCameraResultLauncher() {
        takeVideoLauncher = register(ActivityResultContracts.StartActivityForResult()) { result ->
            val intent = result.data
            coroutineScope.launch {
                // With no data intent, as on a cancel, a null video is reported at once; otherwise
                // the intent goes to the scaling handler.
                if (intent != null) handleVideoFromCameraWithScaling(intent) else handleCameraVideo(null)
            }
        }
    }

    fun pickSingleImageOrVideoFromGallery() {
        // The user can open one document whose MIME type matches either pattern.
        pickSingleImageOrVideoLauncher!!.launch(arrayOf("image/*", "video/*"))
    }

    fun pickSingleImageFromGallery() {
        pickSingleImageLauncher!!.launch("image/*")
    }

    fun pickSingleVideoFromGallery() {
        pickSingleVideoLauncher!!.launch("video/*")
    }

    fun pickMultipleImagesFromGallery() {
        pickMultipleImagesLauncher!!.launch("image/*")
    }

    fun takeSinglePhotoWithCamera() {
        // The preview contract takes no input, so null is passed.
        takePhotoLauncher!!.launch(null)
    }

    /** The camera writes the photo to [uri], which is reported back with the result. */
    fun takeSingleFullSizePhotoWithCamera(uri: Uri) {
        // Stored before launching so the shared variable holds the target uri when the result
        // comes back.
        currentCameraOutputUri = uri
        takeFullSizePhotoLauncher!!.launch(uri)
    }

    fun takeSingleVideoWithCamera() {
        takeVideoLauncher!!.launch(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
    }

    /** A cancelled capture gives no bitmap and reports null. */
    private suspend fun handleCameraPhoto(bitmap: Bitmap?) {
        when {
            bitmap == null -> imagePickerInterface?.onCameraImage(null)
            // With a scale model, the scaled bitmaps are collected into CameraBitmapCollector;
            // nulls in the flow are dropped, so a failed scale reports nothing.
            scaleBitmapModelForCameraImage != null ->
                imageHelperMethods.scaleBitmap(bitmap, scaleBitmapModelForCameraImage)
                    .filterNotNull().collect(CameraBitmapCollector(this))
            else -> handleCameraImage(bitmap)
        }
    }

    internal suspend fun handleImage(uri: Uri, bitmap: Bitmap?) {
        // A Base64 string is only made for a non-null bitmap; a null bitmap, or the flag off, goes
        // to the plain callback.
        if (shouldReturnBase64ForSingleImage && bitmap != null) {
            // collect suspends until the flow completes, handing each non-null string to the
            // collector along with the bitmap and uri.
            imageHelperMethods.convertBitmapToBase64(bitmap).filterNotNull()
                .collect(GalleryImageCollector(this, bitmap, uri))
        } else {
            imagePickerInterface?.onGallerySingleImage(bitmap, uri)
        }
    }

    internal suspend fun handleCameraImage(bitmap: Bitmap) {
        // Same choice as handleImage, but the bitmap is non-null here, so only the flag decides.
        if (shouldReturnBase64ForCameraImage) {
            imageHelperMethods.convertBitmapToBase64(bitmap).filterNotNull()
                .collect(CameraImageCollector(this, bitmap))
        } else {
            imagePickerInterface?.onCameraImage(bitmap)
        }
    }

    internal fun handleCameraVideo(uri: Uri?) {
        imagePickerInterface?.onCameraVideo(uri)
    }

    internal suspend fun handleMultipleImages(bitmaps: MutableList<Bitmap>, uris: List<Uri>) {
        if (shouldReturnBase64ForMultipleImages) {
            // The list is converted in one call; the collector gets the resulting list together
            // with the original bitmaps and uris.
            imageHelperMethods.convertListOfBitmapsToListOfBase64(bitmaps).filterNotNull()
                .collect(MultipleImagesCollector(this, bitmaps, uris))
        } else {
            // toMutableList copies the uris into a new list to fit the callback's type.
            imagePickerInterface?.onMultipleGalleryImages(bitmaps, uris.toMutableList())
        }
    }
}

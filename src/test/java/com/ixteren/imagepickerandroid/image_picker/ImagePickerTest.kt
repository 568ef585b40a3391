package com.ixteren.imagepickerandroid.image_picker

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The picker jobs ComposeScreen uses, launched and answered through the activity's results. */
@RunWith(RobolectricTestRunner::class)
class ImagePickerTest {
    private val calls = mutableListOf<String>()

    private val listener = object : ImagePickerInterface {
        override fun onCameraImage(bitmap: Bitmap?) { calls += "cameraImage" }
        override fun onCameraImageFullSize(uri: Uri?, success: Boolean) { calls += "fullSize $uri $success" }
        override fun onGallerySingleImage(bitmap: Bitmap?, uri: Uri?) { calls += "image $uri" }
        override fun onCameraVideo(uri: Uri?) { calls += "cameraVideo $uri" }
        override fun onGallerySingleVideo(uri: Uri?) { calls += "video $uri" }
        override fun onGallerySingleImageWithBase64Value(bitmap: Bitmap?, uri: Uri?, base64Value: String?) { calls += "image64" }
        override fun onCameraImageWithBase64Value(bitmap: Bitmap?, base64Value: String?) { calls += "camera64" }
        override fun onMultipleGalleryImages(bitmaps: List<Bitmap>?, uris: MutableList<Uri>?) { calls += "images" }
        override fun onMultipleGalleryImagesWithBase64Value(bitmaps: List<Bitmap>?, uris: MutableList<Uri>?, base64Values: List<String>?) { calls += "images64" }
        override fun onPermanentCameraPermissionDenied() { calls += "denied" }
    }

    class VideoProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun pickerOnStartedActivity(init: (ImagePicker) -> Unit): Pair<FragmentActivity, ImagePicker> {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val activity = controller.get()
        val picker = ImagePicker(activity, null, activity.lifecycleScope, null, null, null, true, true, true, true, listener)
        init(picker)
        controller.start().resume()
        return activity to picker
    }

    @Test
    fun videoPickedFromTheGalleryIsReportedAsAVideo() {
        Robolectric.setupContentProvider(VideoProvider::class.java, "picker.test")
        val (activity, picker) = pickerOnStartedActivity { it.initPickSingleImageOrVideoFromGalleryResultLauncher() }
        picker.pickSingleImageOrVideoFromGallery()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)

        val video = Uri.parse("content://picker.test/clip.mp4")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(video))
        assertEquals(listOf("video $video"), calls)
    }

    @Test
    fun cancelledFullSizePhotoStillReportsItsUri() {
        val (activity, picker) = pickerOnStartedActivity { it.initTakeFullSizePhotoWithCameraResultLauncher() }
        val target = Uri.parse("content://media/external/images/media/7")
        picker.takeSingleFullSizePhotoWithCamera(target)
        val started = shadowOf(activity).nextStartedActivityForResult

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("fullSize $target false"), calls)
    }
}

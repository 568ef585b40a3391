/*
 * Runs ImagePicker on a Robolectric FragmentActivity with a listener that records each callback as
 * a string in calls. Each test registers the launchers it needs through pickerOnStartedActivity
 * and starts a pick. It then answers the intent the activity recorded with receiveResult and
 * checks the recorded strings. The scaled-bitmap test waits, because its results can arrive later
 * than the answers.
 */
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
import com.ixteren.imagepickerandroid.utils.image_helper_methods.ScaleBitmapModel
import com.velnemex.velnemex.AppTestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The picker jobs ComposeScreen uses, launched and answered through the activity's results. */
@RunWith(RobolectricTestRunner::class)
class ImagePickerTest {
    /**
     * Filled in callback order; tests compare it whole, or as a set where order may vary.
     */
    private val calls = mutableListOf<String>()

    private val listener = object : ImagePickerInterface {
        override fun onCameraImage(bitmap: Bitmap?) { calls += "cameraImage" }
        override fun onCameraImageFullSize(uri: Uri?, success: Boolean) { calls += "fullSize $uri $success" }
        override fun onGallerySingleImage(bitmap: Bitmap?, uri: Uri?) { calls += "image $uri" }
        override fun onCameraVideo(uri: Uri?) { calls += "cameraVideo $uri" }
        override fun onGallerySingleVideo(uri: Uri?) { calls += "video $uri" }
        // size gives "nullxnull" for a null bitmap, so a missing bitmap still shows up in the
        // recorded string.
        override fun onGallerySingleImageWithBase64Value(bitmap: Bitmap?, uri: Uri?, base64Value: String?) { calls += "image64 ${size(bitmap)}" }
        override fun onCameraImageWithBase64Value(bitmap: Bitmap?, base64Value: String?) { calls += "camera64 ${size(bitmap)}" }
        override fun onMultipleGalleryImages(bitmaps: List<Bitmap>?, uris: MutableList<Uri>?) { calls += "images" }
        override fun onMultipleGalleryImagesWithBase64Value(bitmaps: List<Bitmap>?, uris: MutableList<Uri>?, base64Values: List<String>?) { calls += "images64 ${bitmaps?.map(::size)}" }
        override fun onPermanentCameraPermissionDenied() { calls += "denied" }
    }

    private fun size(bitmap: Bitmap?) = "${bitmap?.width}x${bitmap?.height}"

    /**
     * Registered under "picker.test". getType is the only answer that matters: a path ending in
     * .mp4 is "video/mp4", anything else "image/png", so the picker can tell a video from an image
     * by its uri alone.
     */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".mp4")) "video/mp4" else "image/png"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * The same scale model goes into all three scale parameters.
     */
    private fun pickerOnStartedActivity(scale: ScaleBitmapModel? = null, init: (ImagePicker) -> Unit): Pair<FragmentActivity, ImagePicker> {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val activity = controller.get()
        val picker = ImagePicker(activity, null, activity.lifecycleScope, scale, scale, scale, true, true, true, true, listener)
        // init runs on a created but not yet started activity. Activity result launchers tied to a
        // lifecycle can only be registered before it reaches STARTED.
        init(picker)
        controller.start().resume()
        return activity to picker
    }

    @Test
    fun videoPickedFromTheGalleryIsReportedAsAVideo() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "picker.test")
        val (activity, picker) = pickerOnStartedActivity { it.initPickSingleImageOrVideoFromGalleryResultLauncher() }
        picker.pickSingleImageOrVideoFromGallery()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)

        val video = Uri.parse("content://picker.test/clip.mp4")
        // The uri ends in .mp4, so MediaProvider types it as video and only onGallerySingleVideo
        // should fire.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(video))
        assertEquals(listOf("video $video"), calls)
    }

    @Test
    fun cancelledFullSizePhotoStillReportsItsUri() {
        val (activity, picker) = pickerOnStartedActivity { it.initTakeFullSizePhotoWithCameraResultLauncher() }
        val target = Uri.parse("content://media/external/images/media/7")
        picker.takeSingleFullSizePhotoWithCamera(target)
        val started = shadowOf(activity).nextStartedActivityForResult

        // The cancelled result carries no data intent, yet the expected call still carries the
        // target uri passed in, with success false.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // Runs anything posted to the main thread before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("fullSize $target false"), calls)
    }

    @Test
    fun scaleModelsGiveScaledBitmapsForSingleCameraAndMultipleImages() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "picker.test")
        val (activity, picker) = pickerOnStartedActivity(ScaleBitmapModel(40, 30)) {
            it.initPickSingleImageFromGalleryResultLauncher()
            it.initTakePhotoWithCameraResultLauncher()
            it.initPickMultipleImagesFromGalleryResultLauncher()
        }
        val photo = Uri.parse("content://picker.test/photo.png")
        // A 64x48 PNG is served for the photo uri. The camera answer is an equally sized bitmap,
        // so every path starts from the same 4:3 size.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png.toByteArray()) }
        // Each answer reads the next started intent, so it must follow the pick call it replies
        // to.
        val answer = { data: Intent -> shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data) }

        picker.pickSingleImageFromGallery()
        answer(Intent().setData(photo))
        picker.takeSinglePhotoWithCamera()
        answer(Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
        picker.pickMultipleImagesFromGallery()
        answer(Intent().setData(photo))
        // The scaled results can arrive after the answers return, so the test waits for all three
        // calls.
        AppTestSupport.waitFor("three results") { calls.size == 3 }
        // 64x48 scaled to the model's 40 and 30 keeps the 4:3 ratio, giving 40x30 for the single
        // image, the camera photo and the one multiple-pick image.
        assertEquals(setOf("image64 40x30", "camera64 40x30", "images64 [40x30]"), calls.toSet())
    }
}

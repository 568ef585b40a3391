/*
 * Rotates and saves the image at the shared currentCameraOutputUri and records the outcome in a
 * BooleanRef, then reports it on the main dispatcher. Any exception, including one from a null
 * uri, is printed and recorded as false.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.content.Context
import android.net.Uri
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TakeFullSizeCameraProcessor(
    private val processedSuccess: Ref.BooleanRef,
    private val context: Context,
    private val scope: CoroutineScope,
    private val listener: (Uri?, Boolean) -> Unit,
) {
    fun run() {
        try {
            this.processedSuccess.element =
                imageHelperMethods.processAndSaveRotatedImage(
                    this.context.contentResolver,
                    currentCameraOutputUri!!
                )
        } catch (e: Exception) {
            e.printStackTrace()
            this.processedSuccess.element =
                false
        }
        // The result call is launched after both the success and the failure branch, so the
        // listener is called either way.
        this.scope.launch(Dispatchers.Main) {
            TakeFullSizeCameraResultCall(
                this@TakeFullSizeCameraProcessor.listener,
                this@TakeFullSizeCameraProcessor.processedSuccess
            ).run()
        }
    }
}

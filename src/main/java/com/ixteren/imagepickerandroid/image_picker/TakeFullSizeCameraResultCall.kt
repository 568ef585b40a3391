/*
 * Passes the camera output uri and the success flag to the listener, then clears the shared uri.
 */
package com.ixteren.imagepickerandroid.image_picker

import android.net.Uri
import kotlin.jvm.internal.Ref

internal class TakeFullSizeCameraResultCall(
    private val listener: (Uri?, Boolean) -> Unit,
    private val processedSuccess: Ref.BooleanRef,
) {
    fun run() {
        listener(
            currentCameraOutputUri,
            this.processedSuccess.element
        )
        // The uri is cleared only after the listener call, so the listener still receives it.
        currentCameraOutputUri =
            null
    }
}

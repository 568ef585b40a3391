/*
 * Shows a preview from an android.hardware.Camera in a SurfaceView, with a CameraGrid stacked on
 * top. setCamera reads the supported preview sizes and requests a layout. onMeasure then picks
 * previewSize for the measured area, and surfaceChanged applies that size and starts the preview.
 * surfaceCreated attaches the camera to a surface that appears after setCamera. release stops and
 * frees the camera and clears the field, so later callbacks skip it.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private final String TAG = "CameraPreview";

    SurfaceHolder holder;

    SurfaceView surfaceView;
    CameraGrid cameraGrid;

    List<Camera.Size> supportedPreviewSize;
    Camera.Size previewSize;
    Camera camera;

    /**
     * Set by every getOptimalPreviewSize call and read right after it in onMeasure.
     */
    boolean has1080p = false;

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public CameraPreview(Context context) {
        super(context);

        init(context);
    }

    protected void init(Context context) {
        // Child order matters: onLayout treats child 0 as the surface and child 1 as the grid, and
        // the grid is added second so it draws over the preview.
        surfaceView = new SurfaceView(context);
        addView(surfaceView);

        cameraGrid = new CameraGrid(context);
        addView(cameraGrid);

        holder = surfaceView.getHolder();

        // Registering this view as callback is what lets surfaceCreated and surfaceChanged attach
        // the camera and start the preview.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setGridOff(boolean off) {
        if (cameraGrid != null)
            cameraGrid.setOff(off);
    }

    public void setCamera(Camera camera) {
        // A null camera is only stored; sizes and surface are left untouched.
        this.camera = camera;

        if (this.camera != null) {
            supportedPreviewSize = this.camera.getParameters().getSupportedPreviewSizes();
            requestLayout();
        }

        if (this.camera != null && holder != null)
            try {
                // surfaceCreated repeats this call once the surface exists.
                this.camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(TAG, "error on camera.setPreviewDisplay", e);
            }
    }

    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    public void updateSupportedSizes() {
        if (camera != null) {
            // Clearing previewSize keeps surfaceChanged from applying a size until the next
            // measure pass picks one from the fresh list.
            previewSize = null;

            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            supportedPreviewSize = sizes;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (supportedPreviewSize != null) {
            // The measured spec sizes are the target. A 1080x1920 portrait spec gives a ratio of
            // 0.5625, which no landscape size such as 1280x720 (1.778) matches, so the fallback
            // picks the size whose height is nearest 1920.
            previewSize = getOptimalPreviewSize(supportedPreviewSize,
                    MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        // A listed 1920x1080 replaces the pick above, whatever the ratio.
        if (has1080p) {
            for (Camera.Size s : supportedPreviewSize)
                if (s.width == 1920 && s.height == 1080)
                    previewSize = s;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            if (getChildCount() > 0) {
                final View mainView = getChildAt(0);

                int width = r - l;
                final int height = b - t;

                int previewWidth = width;
                int previewHeight = height;

                //Center the child SurfaceView within the parent
                if (previewWidth != 0) {
                    // Because previewWidth and previewHeight equal this view's own size,
                    // scaledChildHeight equals height, so t becomes 0 and b becomes height. A
                    // 720x1280 layout puts both children at (0, 0, 720, 1280).
                    final int scaledChildHeight = previewHeight * width / previewWidth;
                    t = (height - scaledChildHeight) / 2;
                    b = (height + scaledChildHeight) / 2;
                } else {
                    // A zero width gives both children empty bounds.
                    t = 0;
                    width = 0;
                    b = 0;
                }

                mainView.layout(0, t, width, b);
                if (getChildCount() > 1)
                    getChildAt(1).layout(0, t, width, b);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null)
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(TAG, "IOException from setPreviewDisplay", e);
            }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        //Nothing
    }

    /**
     * Picks the size whose height is closest to the target among those within 0.1 of the target
     * aspect ratio. If no size matches the ratio, it picks the closest height regardless of ratio.
     * Returns null for a null or empty list. It also sets has1080p only when 1920x1080 is listed,
     * e.g. a 4:3 target (1.333) skips 1280x720 (1.778).
     */
    private Camera.Size getOptimalPreviewSize(
            List<Camera.Size> sizes,
            int width,
            int height)
    {
        final double ASPECT_TOLERANCE = 0.1;
        // With height 0 the ratio is infinity (or NaN for 0x0). Infinity fails the ratio test for
        // every size, while NaN passes it for every size. Either way the size nearest height 0,
        // the smallest, is chosen.
        double targetRatio = (double)width / height;
        has1080p = false;

        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = height;

        //Try to find an size match aspect ratio and size
        for (Camera.Size s : sizes) {
            // Recorded before the ratio test, so 1080p counts even when its ratio is rejected.
            if (s.width == 1920 && s.height == 1080)
                has1080p = true;

            double ratio = (double)s.width / s.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // The strict comparison keeps the first size among those equally close in height.
            if (Math.abs(s.height - targetHeight) < minDiff) {
                optimalSize = s;
                minDiff = Math.abs(s.height - targetHeight);
            }
        }

        //Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Reset so the fallback pass compares heights afresh.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size s : sizes)
                if (Math.abs(s.height - targetHeight) < minDiff) {
                    optimalSize = s;
                    minDiff = Math.abs(s.height - targetHeight);
                }
        }

        return optimalSize;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        //Now that the size is known, set up the camera parameters and begin the preview.
        if (camera != null && previewSize != null) {
            Camera.Parameters parameters = null;
            try {
                // A failure here is swallowed and leaves parameters null, so neither the size is
                // set nor the preview started.
                parameters = camera.getParameters();
            } catch (Exception e) {}

            if (parameters != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }

            // Requested before setParameters, so a layout pass follows whether or not the
            // parameters are accepted.
            requestLayout();

            if (parameters != null) {
                try {
                    camera.setParameters(parameters);
                    camera.startPreview();
                } catch (RuntimeException e) {
                    requestLayout();
                }
            }
        }
    }
}

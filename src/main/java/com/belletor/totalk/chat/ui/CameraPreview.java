/*
 * Shows a camera's preview on this surface and restarts it whenever the camera, the surface or the
 * surface's size changes. surfaceCreated and surfaceDestroyed keep surfaceReady up to date, and
 * startPreview acts only when both a camera and a ready surface exist. So calling setCamera before
 * the surface exists, or creating the surface before a camera is set, both end in a single started
 * preview.
 */
package com.belletor.totalk.chat.ui;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

/**
 * The camera preview of CameraActivity. It may be made before any camera is open, and the camera
 * it holds may be released by the activity at any time; setCamera attaches the (new) camera with
 * the stored flash mode and starts the preview once the surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    private String flashMode;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; setPreviewDisplay needs a surface
     * that exists.
     */
    private boolean surfaceReady = false;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    /**
     * Only stored here; the next setCamera applies it.
     */
    public void setFlashMode(String mode) {
        flashMode = mode;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            // Any running preview is stopped before the parameters and orientation are changed.
            camera.stopPreview();
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            // A mode the camera does not list, or a camera with no list, leaves the flash
            // unchanged instead of handing setParameters an unsupported value.
            if (flashMode != null && flashModes != null && flashModes.contains(flashMode)) {
                params.setFlashMode(flashMode);
                camera.setParameters(params);
            }
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            // A camera released by the activity throws here; the next setCamera starts again.
            e.printStackTrace();
        }
    }

    /**
     * The usual sensors are mounted at 90 (rear) and 270 (front, mirrored), which give the same
     * preview rotation: 90 in portrait, less the display's rotation (CameraActivity's recording
     * hints assume the same mounting).
     */
    private int displayOrientation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // For example, ROTATION_90 gives (90 - 90 + 360) % 360 = 0 and ROTATION_270 gives (90 -
        // 270 + 360) % 360 = 180; adding 360 keeps the result non-negative.
        return (90 - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The preview stops before the surface goes away, but the camera is kept for a later
        // surface.
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                // already released by the activity
            }
        }
    }
}

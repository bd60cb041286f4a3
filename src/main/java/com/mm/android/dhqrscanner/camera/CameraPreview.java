/*
 * Shows a camera's preview on this surface and switches its torch. setCamera and surfaceCreated
 * each start the preview only when the other has already happened, sharing mSurfaceCreated as the
 * flag, and surfaceDestroyed clears the flag and stops the preview. Exceptions from starting,
 * stopping and flash changes are caught and printed, so none of these methods throws them.
 */
package com.mm.android.dhqrscanner.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mm.android.dhqrscanner.utils.QRScannerHelper;

/**
 * The camera's preview surface. The preview starts once both a camera is set and the surface
 * exists, whichever comes last.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Set only through setCamera; this class never opens or releases the camera.
     */
    Camera mCamera;

    /**
     * True from surfaceCreated until surfaceDestroyed.
     */
    boolean mSurfaceCreated;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Attaches a camera, or detaches with null.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null && mSurfaceCreated) {
            startCameraPreview();
        }
    }

    private void startCameraPreview() {
        try {
            // 竖屏时预览画面旋转90度
            if (QRScannerHelper.isPortOrientation(getContext())) {
                mCamera.setDisplayOrientation(90);
            }
            // The holder is attached before startPreview, since the camera needs a display to draw
            // the preview on.
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopCameraPreview() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void openFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Reads, edits and writes back the whole parameter set; a camera that rejects the mode throws
     * from setParameters, which is caught below.
     */
    private void setFlashMode(String flashMode) {
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(flashMode);
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        if (mCamera != null) {
            startCameraPreview();
        }
    }

    /**
     * A size change neither restarts nor resizes the preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so a setCamera call after this waits for the next surfaceCreated.
        mSurfaceCreated = false;
        stopCameraPreview();
    }
}

/*
 * Hosts a camera preview and runs a QR decode loop that handles one frame at a time. Asking for a
 * single frame with setOneShotPreviewCallback delivers that frame to onPreviewFrame, which hands
 * it to the decode handler on its own thread. That thread posts a message with what 2 back to
 * mDecodeResultHandler, which either reports a non-empty result to the listener or asks for the
 * next frame. After a result is reported, no further frame is requested here, so restartScan or
 * onScanResume starts the loop again. onScanPause drops pending work and releases the camera, and
 * onScanDestory ends the decode thread.
 */
package com.mm.android.dhqrscanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.mm.android.dhqrscanner.api.IDHScanner;
import com.mm.android.dhqrscanner.camera.CameraPreview;

public abstract class BaseScannerView extends RelativeLayout implements IDHScanner, Camera.PreviewCallback, CameraDecodeHandler.DecodeListener {

    CameraPreview mCameraPreview;

    Camera mCamera;

    /**
     * Bound to the constructing thread's looper in addCameraView. It carries the delayed frame
     * request that restartScan posts and onScanPause removes.
     */
    Handler mHandler;

    ScannerStyleView mScannerStyleView;

    /**
     * May be null. In that case results are not reported, and the result handler keeps asking for
     * new frames.
     */
    HandleDecodeResultListener mHandleDecodeResultListener;

    CameraDecodeHandler mCameraDecodeHandler;

    /**
     * Started once per view from the constructors. Once onScanDestory quits it, nothing here
     * starts it again, so decoding stays off for this instance.
     */
    HandlerThread mDecodeHandlerThread;

    public BaseScannerView(Context context) {
        super(context);
        addCameraView(context);
    }

    public BaseScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addCameraView(context);
    }

    public BaseScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addCameraView(context);
    }

    /**
     * Java runs field initializers before the constructor body, so this handler already exists
     * when addCameraView passes it to the decode thread. The no-argument Handler binds to the
     * constructing thread's looper, so results are handled on that thread.
     */
    Handler mDecodeResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Case 2 matches the what value that CameraDecodeHandler uses for its result. An
                // empty string arrives when both decode attempts fail.
                case 2:
                    String result = (String) msg.obj;
                    if (mHandleDecodeResultListener != null && !TextUtils.isEmpty(result)) {
                        try {
                            Camera.Size size = mCamera.getParameters().getPreviewSize();
                            // Passes the unrotated frame kept by the decode handler along with the
                            // camera preview size, so the data and the dimensions match. No new
                            // frame is requested after a delivered result.
                            mHandleDecodeResultListener.handleDecodeResult(result, mCameraDecodeHandler.getData(), size.width, size.height);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 未解析出结果，继续请求下一帧预览数据
                        try {
                            mCamera.setOneShotPreviewCallback(BaseScannerView.this);
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                    break;
            }
        }
    };


    private void initDecodeThread(Context context) {
        mDecodeHandlerThread = new HandlerThread("Camera_decode");
        mDecodeHandlerThread.start();
        // The decode handler runs on the new thread's looper and posts its results to
        // mDecodeResultHandler, with this view acting as its DecodeListener.
        mCameraDecodeHandler = new CameraDecodeHandler(context, mDecodeHandlerThread.getLooper(), mDecodeResultHandler, this);
    }

    public void setHandleDecodeResuleListener(HandleDecodeResultListener handleDecodeResultListener) {
        mHandleDecodeResultListener = handleDecodeResultListener;
    }

    private void addCameraView(Context context) {
        mCameraPreview = new CameraPreview(context);
        mHandler = new Handler();
        addView(mCameraPreview);
        initDecodeThread(context);
    }

    /**
     * Opens the first camera whose facing matches. It returns at once if a camera is already open,
     * and if no camera matches it does nothing, leaving mCamera null.
     */
    public void startCamera(int facing) {
        if (mCamera != null) {
            return;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                startCameraById(i);
                break;
            }
        }

    }

    /**
     * If open or setCamera throws, the error goes to the listener when one is set, and nothing
     * else is done.
     */
    private void startCameraById(int cameraId) {
        try {
            mCamera = Camera.open(cameraId);
            mCameraPreview.setCamera(mCamera);
        } catch (Exception e) {
            if (mHandleDecodeResultListener != null) {
                mHandleDecodeResultListener.openCamerError();
            }
        }


    }

    /**
     * The preview is stopped and detached before release, and mCamera is then cleared so that
     * startCamera can open a camera again. Exceptions are swallowed.
     */
    public void stopCamera() {
        try {
            if (mCamera != null) {
                mCameraPreview.stopCameraPreview();
                mCameraPreview.setCamera(null);
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Starts the decode loop by asking for a single frame. It skips the request when no camera is
     * open, for example after a failed open.
     */
    private Runnable mOneShotPreviewCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCamera != null) {
                try {
                    mCamera.setOneShotPreviewCallback(BaseScannerView.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void restartScan() {
        startCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        mHandler.removeCallbacks(mOneShotPreviewCallbackRunnable);
        // Removing the callback first keeps at most one request pending, so repeated calls within
        // 500 ms do not stack up frame requests.
        mHandler.postDelayed(mOneShotPreviewCallbackRunnable, 500);
    }

    @Override
    public void onFlash(boolean isFlash) {
        if (isFlash) {
            mCameraPreview.openFlash();
        } else {
            mCameraPreview.closeFlash();
        }
    }

    @Override
    public void onScanResume() {
        restartScan();
    }

    /**
     * Decode jobs and results still in the queues are dropped before the camera is released, so
     * they neither report a result nor ask for a frame after the pause.
     */
    @Override
    public void onScanPause() {
        if (null != mCameraDecodeHandler) {
            mCameraDecodeHandler.removeCallbacksAndMessages(null);
        }
        if (null != mDecodeResultHandler) {
            mDecodeResultHandler.removeCallbacksAndMessages(null);
        }
        if (null != mCamera) {
            try {
                mCamera.setOneShotPreviewCallback(null);
            } catch (Exception e) {

            }
        }
        if (null != mHandler) {
            mHandler.removeCallbacks(mOneShotPreviewCallbackRunnable);
        }
        stopCamera();
    }

    @Override
    public void onScanDestory() {
        if (null != mDecodeHandlerThread) {
            mDecodeHandlerThread.quit();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Message msg = mCameraDecodeHandler.obtainMessage(CameraDecodeHandler.DECODE_DATA, size.width, size.height, data);
        mCameraDecodeHandler.sendMessage(msg);
    }

    /**
     * Implemented by the host. handleDecodeResult runs on the thread that mDecodeResultHandler is
     * bound to.
     */
    public interface HandleDecodeResultListener {
        void handleDecodeResult(String result, byte[] data, int width, int height);

        void openCamerError();
    }


}

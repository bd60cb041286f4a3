/*
 * Drives DHScannerView under Robolectric with a shadow camera. showScanner builds a 240x320 view
 * with box attributes, resumes scanning and keeps the opened camera. frame builds NV21 frames with
 * a code at a chosen upright spot. feed passes one frame through the preview callback and the
 * decode thread, and deliver also runs the main looper, where the listener records results.
 */
package com.mm.android.dhqrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The view is 240x320 and ShadowCamera's preview 640x480, turned upright (portrait) to 480x640
 * before decoding: the box (70, 20)-(170, 120) of the view is (140, 40)-(340, 240) of the frame.
 */
@RunWith(RobolectricTestRunner.class)
public class DHScannerViewTest {

    /**
     * Landscape size of ShadowCamera's preview; the upright image is FRAME_HEIGHT wide and
     * FRAME_WIDTH tall.
     */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private DHScannerView view;
    private Camera camera;
    /**
     * Each frames entry is [data, width, height], so one assertEquals checks all three.
     */
    private final List<String> results = new ArrayList<>();
    private final List<Object> frames = new ArrayList<>();

    /**
     * The back camera gets id 1, so the test can tell that the scanner opened it.
     */
    @Before
    public void addFrontAndBackCameras() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
    }

    /**
     * Only the box width varies: 100px maps to 200 of the 480-wide upright frame, while 300px maps
     * to 600 and cannot fit.
     */
    private void showScanner(String scanRectWidth) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DHScannerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dhscanner_scanRectWidth, scanRectWidth)
                .addAttribute(R.attr.dhscanner_scanRectHeight, "100px")
                .addAttribute(R.attr.dhscanner_scanRectMarginTop, "20px")
                .addAttribute(R.attr.dhscanner_scanRectInCenter, "false")
                .build());
        activity.setContentView(view, new ViewGroup.LayoutParams(240, 320));
        view.setHandleDecodeResuleListener(new BaseScannerView.HandleDecodeResultListener() {
            @Override
            public void handleDecodeResult(String result, byte[] data, int width, int height) {
                results.add(result);
                frames.add(Arrays.asList(data, width, height));
            }

            @Override
            public void openCamerError() {
                results.add("openCamerError");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        view.onScanResume();
        camera = view.mCamera;
    }

    /** An NV21 frame whose upright image holds a size x size code of text at (left, top). */
    private static byte[] frame(String text, int left, int top, int size) throws Exception {
        byte[] upright = new byte[FRAME_HEIGHT * FRAME_WIDTH];
        Arrays.fill(upright, (byte) 255);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (matrix.get(x, y)) {
                        upright[(top + y) * FRAME_HEIGHT + left + x] = 0;
                    }
                }
            }
        }
        // NV21 is the Y plane (640 * 480 bytes) followed by chroma, 460800 bytes in all; chroma
        // 128 is neutral, and only the Y plane is decoded.
        byte[] nv21 = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < FRAME_HEIGHT; y++) {
            for (int x = 0; x < FRAME_WIDTH; x++) {
                // Landscape pixel (x, y) takes upright row x, column 479 - y, so (0, 0) takes the
                // upright top-right corner; turning the frame 90° clockwise gives the upright
                // image back.
                nv21[x + y * FRAME_WIDTH] = upright[x * FRAME_HEIGHT + FRAME_HEIGHT - y - 1];
            }
        }
        return nv21;
    }

    /** Feeds one frame if one was requested, as a camera calls a one-shot callback once. */
    private void feed(byte[] frame) {
        shadowOf(camera).invokePreviewCallback(frame);
        camera.setOneShotPreviewCallback(null);
        // Runs the decode thread's queue so the frame is decoded before returning; anything posted
        // to the main thread still waits there.
        shadowOf(view.mDecodeHandlerThread.getLooper()).idle();
    }

    private void deliver(byte[] frame) {
        feed(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void scanReportsTheTextOfACodeAndAsksAgainAfterAFrameWithout() throws Exception {
        showScanner("100px");
        byte[] code = frame("dhqrscanner", 150, 300, 180);

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The camera is already set, so calling the callback directly starts the preview through
        // the surfaceCreated path.
        view.mCameraPreview.surfaceCreated(view.mCameraPreview.getHolder());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // At 499 ms no frame has been requested, so this code frame is dropped; 1 ms later one is,
        // the blank frame yields nothing, another is requested without waiting, and the next code
        // frame is reported.
        idleFor(499);
        deliver(code);
        assertTrue(results.isEmpty());
        idleFor(1);
        deliver(frame(null, 0, 0, 0));
        assertTrue(results.isEmpty());
        deliver(code);

        assertEquals(Arrays.asList("dhqrscanner"), results);
        // List equality compares the byte arrays by reference, so the listener got the very
        // landscape array fed in, with the landscape size.
        assertEquals(Arrays.asList(code, FRAME_WIDTH, FRAME_HEIGHT), frames.get(0));
    }

    @Test
    public void scanInRectReportsOnlyACodeInsideTheBox() throws Exception {
        showScanner("100px");
        view.setScanInRect(true);
        idleFor(500);

        // This code spans upright rows 380 to 560, below the box's rows 40 to 240, so nothing is
        // reported; the next code, (150, 45)-(330, 225), lies inside the box.
        deliver(frame("outside", 150, 380, 180));
        assertTrue(results.isEmpty());
        deliver(frame("inside", 150, 45, 180));

        assertEquals(Arrays.asList("inside"), results);
    }

    @Test
    public void scanInRectDecodesTheWholeFrameWhenTheBoxDoesNotFitIt() throws Exception {
        showScanner("300px");
        view.setScanInRect(true);
        idleFor(500);

        // The 300px box becomes 600 wide with its left edge at -60 in the 480-wide frame, so the
        // cropped decode fails and the retry on the whole frame finds the code below the box.
        deliver(frame("whole frame", 150, 380, 180));

        assertEquals(Arrays.asList("whole frame"), results);
    }

    @Test
    public void restartAfterResultPauseAndDestroy() throws Exception {
        showScanner("100px");
        byte[] code = frame("again", 150, 300, 180);
        idleFor(500);
        deliver(code);

        // A second frame after a result adds nothing until restartScan.
        deliver(code);
        assertEquals(1, results.size());
        view.restartScan();
        idleFor(500);
        deliver(code);
        assertEquals(2, results.size());

        view.restartScan();
        idleFor(500);
        // feed only decodes; the result waits on the main looper, and after onScanPause it is
        // never reported, while the camera is released and cleared.
        feed(code);
        view.onScanPause();
        idleFor(1000);
        assertEquals(2, results.size());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(view.mCamera);

        view.onScanDestory();
        // Waits up to 5 s for onScanDestory to end the decode thread.
        view.mDecodeHandlerThread.join(5000);
        assertFalse(view.mDecodeHandlerThread.isAlive());
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() {
        showScanner("100px");

        view.onFlash(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        view.onFlash(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }
}

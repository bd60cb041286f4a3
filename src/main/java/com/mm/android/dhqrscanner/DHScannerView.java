package com.mm.android.dhqrscanner;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The scanner view a layout uses: the camera preview with the scan-box overlay above it, and
 * frames decoded with ZXing.
 */
public class DHScannerView extends BaseScannerView {

    boolean isScanInRect;

    public DHScannerView(Context context) {
        super(context);
        addScannerStyleView(context, null);
    }

    public DHScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addScannerStyleView(context, attrs);
    }

    public DHScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addScannerStyleView(context, attrs);
    }

    private void addScannerStyleView(Context context, AttributeSet attrs) {
        // dhscanner_* attributes set on this view style the box.
        mScannerStyleView = new ScannerStyleView(context, attrs);
        addView(mScannerStyleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setScanInRect(boolean isScanInRect) {
        this.isScanInRect = isScanInRect;
    }

    /**
     * Decodes the frame's first width*height bytes (the Y plane). Returns null when no code is
     * found; other errors, such as a box that does not fit the frame, reach CameraDecodeHandler,
     * which then retries on the whole frame.
     */
    @Override
    public String onHandleData(byte[] data, int width, int height, boolean retry) {
        PlanarYUVLuminanceSource source;
        if (isScanInRect && !retry) {
            // 只解析扫描框内的区域，相机的长边作为x
            Rect rect = mScannerStyleView.getScanRect(new Point(getWidth(), getHeight()), new Point(height, width));
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
        } else {
            source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}

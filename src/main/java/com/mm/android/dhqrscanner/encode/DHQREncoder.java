/*
 * Encodes text into a square QR bitmap with ZXing. The writer returns a module matrix of at least
 * size x size, and each of the top-left size x size cells becomes one pixel: qrColor where the
 * matrix is set and backgroundColor elsewhere.
 */
package com.mm.android.dhqrscanner.encode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mm.android.dhqrscanner.api.IEncode;

import java.util.EnumMap;
import java.util.Map;

public class DHQREncoder implements IEncode {

    @Override
    public Bitmap buildQRCode(String info, int size, int qrColor, int backgroundColor) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 keeps non-Latin text, such as Chinese, intact when the code is scanned.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(info, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            // 内容为空或过长时无法生成
            return null;
        }
        // Row-major ARGB array: pixel (x, y) sits at y * size + x, so with size 200 the point (3,
        // 1) is index 203.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? qrColor : backgroundColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return bitmap;
    }
}

/*
 * Runs QREcodeTask end to end. encode overrides onPostExecute to collect what it receives, starts
 * the task, waits up to 10 s for it, then idles the main looper so onPostExecute runs there. One
 * test scans the 200 px bitmap back with ZXing; the other checks that empty text delivers a single
 * null.
 */
package com.mm.android.dhqrscanner.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QREcodeTaskTest {

    private static List<Bitmap> encode(String text) throws Exception {
        final List<Bitmap> delivered = new ArrayList<>();
        // start returns the task itself, so it can be kept for get.
        QREcodeTask task = new QREcodeTask(text, 200, Color.BLUE, Color.YELLOW) {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                delivered.add(bitmap);
            }
        }.start();
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    @Test
    public void deliversABitmapThatDecodesToTheText() throws Exception {
        // Mixed Chinese and ASCII checks that the UTF-8 hint carries through a scan.
        String text = "扫码 dhqrscanner 1.0.7";

        Bitmap bitmap = encode(text).get(0);

        assertEquals(200, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        int[] pixels = new int[200 * 200];
        bitmap.getPixels(pixels, 0, 200, 0, 0, 200, 200);
        // The corner lies in the quiet zone around the code, so it has the background colour.
        assertEquals(Color.YELLOW, pixels[0]);
        boolean hasQRColor = false;
        for (int pixel : pixels) {
            hasQRColor |= pixel == Color.BLUE;
        }
        assertTrue(hasQRColor);
        // Blue is darker than yellow, so the binarizer reads blue pixels as the code's dark
        // modules.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)));
        assertEquals(text, new QRCodeReader().decode(image).getText());
    }

    @Test
    public void emptyTextDeliversNull() throws Exception {
        List<Bitmap> delivered = encode("");

        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
    }
}

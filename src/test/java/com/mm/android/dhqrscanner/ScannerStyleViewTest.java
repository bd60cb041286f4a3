package com.mm.android.dhqrscanner;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerStyleViewTest {

    private static final int MASK = Color.GREEN;

    private final Context context = RuntimeEnvironment.getApplication();

    /** A 200x300 view whose box is 100x80 at (50, 30), drawn with a 4 px red corner stroke. */
    private ScannerStyleView styledView() {
        return new ScannerStyleView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dhscanner_scanRectWidth, "100px")
                .addAttribute(R.attr.dhscanner_scanRectHeight, "80px")
                .addAttribute(R.attr.dhscanner_scanRectMarginTop, "30px")
                .addAttribute(R.attr.dhscanner_scanRectInCenter, "false")
                .addAttribute(R.attr.dhscanner_scanMaskColor, "#FF00FF00")
                .addAttribute(R.attr.dhscanner_cornerColor, "#FFFF0000")
                .addAttribute(R.attr.dhscanner_cornerStrokeSize, "4px")
                .addAttribute(R.attr.dhscanner_cornerLineLength, "20px")
                .build());
    }

    private static Bitmap draw(View view, int width, int height) {
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void attributesPlaceAndColourTheBox() {
        Bitmap bitmap = draw(styledView(), 200, 300);

        assertEquals(MASK, bitmap.getPixel(10, 10));
        // Just outside each edge of the box (50, 30)-(150, 110) is mask, just inside is clear.
        assertEquals(MASK, bitmap.getPixel(49, 70));
        assertEquals(0, bitmap.getPixel(51, 70));
        assertEquals(MASK, bitmap.getPixel(100, 29));
        assertEquals(0, bitmap.getPixel(100, 31));
        assertEquals(MASK, bitmap.getPixel(151, 70));
        assertEquals(0, bitmap.getPixel(149, 70));
        assertEquals(MASK, bitmap.getPixel(100, 111));
        assertEquals(0, bitmap.getPixel(100, 109));
        // Corner marks: 20 px along each edge from each corner, not beyond.
        assertEquals(Color.RED, bitmap.getPixel(60, 29));
        assertEquals(Color.RED, bitmap.getPixel(49, 40));
        assertEquals(Color.RED, bitmap.getPixel(151, 100));
        assertEquals(MASK, bitmap.getPixel(49, 60));
    }

    @Test
    public void getScanRectMapsViewWidthToCameraYAndHeightToCameraX() {
        ScannerStyleView view = styledView();
        view.layout(0, 0, 200, 300);

        // Camera y 400 over view width 200, camera x 900 over view height 300.
        Rect rect = view.getScanRect(new Point(200, 300), new Point(900, 400));

        assertEquals(new Rect(100, 90, 300, 330), rect);
    }

    @Test
    public void viewMadeInCodeDrawsCornersAndTheScanLineImageSetLater() {
        ScannerStyleView view = new ScannerStyleView(context);
        Bitmap line = Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888);
        line.eraseColor(Color.RED);
        view.setScanLineDrawable(new BitmapDrawable(context.getResources(), line));

        // Defaults: a 500x500 box centred in 600x600, so at (50, 50), with 3 px blue corners.
        Bitmap bitmap = draw(view, 600, 600);

        assertEquals(Color.BLUE, bitmap.getPixel(49, 60));
        assertEquals(Color.BLUE, bitmap.getPixel(60, 549));
        // The image is drawn 4 px high from just below the top corner stroke (y 52).
        assertEquals(Color.RED, bitmap.getPixel(300, 54));
    }
}

/*
 * Draws the scanner overlay: a mask outside a scan rectangle, four corner brackets and a moving
 * scan line. Settings start from init's defaults, are overridden by XML attributes, and can be
 * changed later through the setters. onSizeChanged builds the rectangle from the view size. Each
 * onDraw paints the overlay, advances the line and schedules the next redraw after mScanDelayTime,
 * so the animation keeps itself going. The setters neither invalidate the view nor rebuild the
 * rectangle, so changes to size and position appear only at the next onSizeChanged.
 */
package com.mm.android.dhqrscanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mm.android.dhqrscanner.utils.QRScannerHelper;

public class ScannerStyleView extends View {

    /**
     * 扫描区域
     */
    private Rect mScanRect;

    /**
     * 扫描区域边框颜色
     */
    private int mScanBorderColor;

    /**
     * 扫描区域宽度
     */
    private int mScanRectWidth;
    /**
     * 扫描区域高度
     */
    private int mScanRectHeight;

    /**
     * 扫描区域是否居中
     */
    private boolean isScanRectCenter = true;

    /**
     * 扫描区域上间距
     */
    private int mScanRectMarginTop;

    /**
     * 画笔对象
     */
    private Paint mPaint;

    /**
     * 文本画笔对象
     */
    private TextPaint mTextPaint;

    /**
     * 半透明区域颜色
     */
    private int mMaskColor;

    /**
     * 扫描线移动时间
     */
    private int mScanTime;

    /**
     * 扫描线延时
     */
    private int mScanDelayTime;

    /**
     * 四个边角颜色
     */
    private int mCornerColor;
    /**
     * 边角线的宽度
     */
    private int mCornerStrokeSize;
    /**
     * 边角线的长度
     */
    private int mCornerlength;
    /**
     * 扫描线图片
     */
    private Drawable mScanLineDrawable;
    /**
     * 扫描线图片
     */
    private Bitmap mScanLineBitmap;
    /**
     * 是否使用渐变扫描模式
     */
    private boolean isGridScanLineMode = false;
    /**
     * 扫描线颜色
     */
    private int mScanLineColor;
    /**
     * 扫描线粗细
     */
    private int mScanLineStrokeSize;
    /**
     * 移动扫描线的Y位置
     */
    private float mScanLineTop;
    /**
     * 扫描线的左右边距
     */
    private float mScanLineMargin;

    /**
     * 移动扫描线的每次移动位置
     */
    private float mScanLineMoveStep;

    /**
     * 扫描线是否需要反向来回移动
     */
    private boolean isScanLineNeedReverse = true;

    /**
     * 提示文本颜色
     */
    private int mTipTextColor;
    /**
     * 提示文本大小
     */
    private int mTipTextSize;

    /**
     * 提示文本是否在下方，默认在下方
     */
    private boolean isTipTextBelowScanRect = true;

    /**
     * 拐角线宽度的一半
     */
    private float mHalfCornerStrokeSize;

    public ScannerStyleView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public ScannerStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public ScannerStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    /**
     * Must run before the attributes are read, because each attribute falls back to the value set
     * here. The dp sizes are converted to pixels, while the 500 by 500 rect and the 2000 ms scan
     * time are raw pixels and milliseconds.
     */
    private void init(Context context) {
        // 初始化画笔
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);

        mMaskColor = Color.parseColor("#33FFFFFF");
        mCornerColor = Color.parseColor("#0000FF");
        mScanLineColor = Color.parseColor("#0000FF");

        mCornerStrokeSize = QRScannerHelper.dp2px(context, 3);
        mCornerlength = QRScannerHelper.dp2px(context, 20);
        mScanLineStrokeSize = QRScannerHelper.dp2px(context, 1);
        mScanLineMoveStep = QRScannerHelper.dp2px(context, 2);
        mScanRectMarginTop = QRScannerHelper.dp2px(context, 150);
        mScanRectHeight = 500;
        mScanRectWidth = 500;
        mScanTime = 2000;
    }


    /**
     * This method is public and calls init first, so calling it again resets every setting to its
     * default before reapplying the given attributes. getIndexCount visits only the attributes
     * that are actually set.
     */
    public void initAttrs(Context context, AttributeSet attrs) {
        init(context);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScannerStyleView);
        int attrCount = typedArray.getIndexCount();
        for (int i = 0; i < attrCount; i++) {
            int attr = typedArray.getIndex(i);
            initAttr(attr, typedArray);
        }
        // Computed after all attributes because it depends on three of them. It is the delay per
        // step, so that one pass over the rect height takes about mScanTime ms. Example: 2000 ms,
        // a 6 px step and a 500 px height give 24 ms. setScanTime recomputes it.
        mScanDelayTime = (int) (mScanTime * mScanLineMoveStep / mScanRectHeight);
        // Derived after the loop so that it reflects a corner stroke size set in XML. All drawing
        // uses it to keep the scan line inside the corner strokes.
        mHalfCornerStrokeSize = mCornerStrokeSize / 2f;
        typedArray.recycle();
    }

    /**
     * Each attribute uses its current value as the fallback.
     */
    private void initAttr(int attr, TypedArray typedArray) {
        if (attr == R.styleable.ScannerStyleView_dhscanner_scanRectWidth) {
            mScanRectWidth = typedArray.getDimensionPixelSize(attr, mScanRectWidth);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_scanRectHeight) {
            mScanRectHeight = typedArray.getDimensionPixelSize(attr, mScanRectHeight);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_scanRectMarginTop) {
            mScanRectMarginTop = typedArray.getDimensionPixelSize(attr, mScanRectMarginTop);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_scanRectInCenter) {
            isScanRectCenter = typedArray.getBoolean(attr, isScanRectCenter);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_cornerColor) {
            mCornerColor = typedArray.getColor(attr, mCornerColor);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_cornerStrokeSize) {
            mCornerStrokeSize = typedArray.getDimensionPixelSize(attr, mCornerStrokeSize);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_cornerLineLength) {
            mCornerlength = typedArray.getDimensionPixelSize(attr, mCornerlength);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_scanMaskColor) {
            mMaskColor = typedArray.getColor(attr, mMaskColor);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_scanLineColor) {
            mScanLineColor = typedArray.getColor(attr, mScanLineColor);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_scanLineStrokeSize) {
            mScanLineStrokeSize = typedArray.getDimensionPixelSize(attr, mScanLineStrokeSize);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_scanLineMoveTime) {
            mScanTime = typedArray.getInteger(attr, mScanTime);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_scanLineDrawable) {
            mScanLineDrawable = typedArray.getDrawable(attr);
        } else if (attr == R.styleable.ScannerStyleView_dhscanner_scanLineNeedReverse) {
            isScanLineNeedReverse = typedArray.getBoolean(attr, isScanLineNeedReverse);
        }else if (attr == R.styleable.ScannerStyleView_dhscanner_scanLineIsGrid) {
            isGridScanLineMode = typedArray.getBoolean(attr, isGridScanLineMode);
        }
        // The scan line drawable must be a BitmapDrawable. Drawing reads only mScanLineBitmap,
        // which is set here and in setScanLineDrawable.
        if (mScanLineDrawable != null) {
            mScanLineBitmap = ((BitmapDrawable) mScanLineDrawable).getBitmap();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The order is mask, then corners over the mask's edge, then the line, and only then the
        // move. Each frame therefore shows the position computed in the previous frame.
        drawMask(canvas);
        drawCornerLine(canvas);
        drawScanLine(canvas);
        moveScanLine();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on every size change, which also resets the scan line to the top.
        initScanRect();
    }

    private void initScanRect() {
        // The rect is always centred horizontally. When isScanRectCenter is true, the vertical
        // margin is recomputed and overwrites any configured top margin. Example: a 1080 by 1920
        // view with a 500 by 500 rect gives left 290 and top 710, so the rect is (290, 710, 790,
        // 1210). With a 9 px corner stroke the line starts at 710 + 4.5 + 0.5 = 715.
        int left = (getWidth() - mScanRectWidth) / 2;
        if (isScanRectCenter) {
            mScanRectMarginTop = (getHeight() - mScanRectHeight) / 2;
        }
        mScanRect = new Rect(left, mScanRectMarginTop, left + mScanRectWidth, mScanRectMarginTop + mScanRectHeight);
        mScanLineTop = mScanRect.top + mHalfCornerStrokeSize + 0.5f;
    }

    private void drawMask(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // A transparent mask color skips the mask. The four rectangles surround the scan rect and
        // leave its pixels unmasked, from column left to column right and row top to row bottom
        // inclusive. The +1 keeps the right column and bottom row clear.
        if (mMaskColor != Color.TRANSPARENT) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mMaskColor);
            canvas.drawRect(0, 0, width, mScanRect.top, mPaint);
            canvas.drawRect(0, mScanRect.top, mScanRect.left, mScanRect.bottom + 1, mPaint);
            canvas.drawRect(mScanRect.right + 1, mScanRect.top, width, mScanRect.bottom + 1, mPaint);
            canvas.drawRect(0, mScanRect.bottom + 1, width, height, mPaint);
        }
    }

    private void drawCornerLine(Canvas canvas) {

        // Skipped when the corner stroke size is 0. Each corner gets one horizontal and one
        // vertical line of mCornerlength along the rect edges. Each line starts half a stroke
        // outside the corner, so the two strokes overlap into a square corner. Example: left 290,
        // half stroke 4.5 and length 60 give a top-left horizontal line from 285.5 to 345.5.
        if (mHalfCornerStrokeSize > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mCornerColor);
            mPaint.setStrokeWidth(mCornerStrokeSize);


            canvas.drawLine(mScanRect.left - mHalfCornerStrokeSize, mScanRect.top,
                    mScanRect.left - mHalfCornerStrokeSize + mCornerlength, mScanRect.top, mPaint);
            canvas.drawLine(mScanRect.left, mScanRect.top - mHalfCornerStrokeSize,
                    mScanRect.left, mScanRect.top - mHalfCornerStrokeSize + mCornerlength, mPaint);

            canvas.drawLine(mScanRect.right + mHalfCornerStrokeSize, mScanRect.top,
                    mScanRect.right + mHalfCornerStrokeSize - mCornerlength, mScanRect.top, mPaint);
            canvas.drawLine(mScanRect.right, mScanRect.top - mHalfCornerStrokeSize,
                    mScanRect.right, mScanRect.top - mHalfCornerStrokeSize + mCornerlength, mPaint);

            canvas.drawLine(mScanRect.left - mHalfCornerStrokeSize, mScanRect.bottom,
                    mScanRect.left - mHalfCornerStrokeSize + mCornerlength, mScanRect.bottom, mPaint);
            canvas.drawLine(mScanRect.left, mScanRect.bottom + mHalfCornerStrokeSize,
                    mScanRect.left, mScanRect.bottom + mHalfCornerStrokeSize - mCornerlength, mPaint);

            canvas.drawLine(mScanRect.right + mHalfCornerStrokeSize, mScanRect.bottom,
                    mScanRect.right + mHalfCornerStrokeSize - mCornerlength, mScanRect.bottom, mPaint);
            canvas.drawLine(mScanRect.right, mScanRect.bottom + mHalfCornerStrokeSize,
                    mScanRect.right, mScanRect.bottom + mHalfCornerStrokeSize - mCornerlength, mPaint);

        }

    }


    private void drawScanLine(Canvas canvas) {

        // With a bitmap set, the line is drawn in grid mode or line mode. Without one, a plain
        // rectangle of mScanLineStrokeSize in mScanLineColor is drawn. All three span the rect
        // width, minus half a corner stroke and mScanLineMargin on each side.
        if (mScanLineBitmap != null) {
            if (isGridScanLineMode) {
                // Grid mode fills the area from the rect's inner top down to the line, so the
                // filled area grows as the line moves. The source takes the bitmap's bottom rows
                // at the same height, which keeps the bitmap's bottom edge on the line. Example:
                // with a bitmap 300 px high and an area 100 px high, rows 200 to 300 are drawn.
                RectF dstGridRectF = new RectF(mScanRect.left + mHalfCornerStrokeSize + mScanLineMargin,
                        mScanRect.top + mHalfCornerStrokeSize + 0.5f,
                        mScanRect.right - mHalfCornerStrokeSize - mScanLineMargin,
                        mScanLineTop);
                Rect srcRect = new Rect(0,
                        (int) (mScanLineBitmap.getHeight() - dstGridRectF.height()),
                        mScanLineBitmap.getWidth(),
                        mScanLineBitmap.getHeight());
                // When the area is taller than the bitmap, the whole bitmap is drawn at its own
                // height, ending on the line. Example: with an area of 400 px and a bitmap of 300
                // px, the destination top moves to bottom minus 300.
                if (srcRect.top < 0) {
                    srcRect.top = 0;
                    dstGridRectF.top = dstGridRectF.bottom - srcRect.height();
                }
                canvas.drawBitmap(mScanLineBitmap, srcRect, dstGridRectF, mPaint);
            } else {
                // The bitmap is stretched to the inner width and keeps its own height, with its
                // top at mScanLineTop.
                RectF lineRect = new RectF(mScanRect.left + mHalfCornerStrokeSize + mScanLineMargin, mScanLineTop, mScanRect.right - mHalfCornerStrokeSize - mScanLineMargin, mScanLineTop + mScanLineBitmap.getHeight());
                canvas.drawBitmap(mScanLineBitmap, null, lineRect, mPaint);
            }

        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mScanLineColor);
            canvas.drawRect(mScanRect.left + mHalfCornerStrokeSize + mScanLineMargin, mScanLineTop, mScanRect.right - mHalfCornerStrokeSize - mScanLineMargin, mScanLineTop + mScanLineStrokeSize, mPaint);
        }


    }

    private void moveScanLine() {

        // Grid mode ignores isScanLineNeedReverse. The line moves down and wraps to the top once
        // it passes the inner bottom.
        if (isGridScanLineMode) {
            mScanLineTop += mScanLineMoveStep;
            if (mScanLineTop > mScanRect.bottom - mHalfCornerStrokeSize) {
                mScanLineTop = mScanRect.top + mHalfCornerStrokeSize + 0.5f;
            }
        } else {
            mScanLineTop += mScanLineMoveStep;
            // offset is the line's thickness, or the bitmap's height when a bitmap is set, so the
            // tests below use the line's bottom edge.
            int offset = mScanLineStrokeSize;
            if (mScanLineBitmap != null) {
                offset = mScanLineBitmap.getHeight();
            }
            if (isScanLineNeedReverse) {
                // The step changes sign only after the line has crossed an edge, and the next
                // frame moves it back. Example: inner bottom 1210 - 4.5 = 1205.5, thickness 3 and
                // top 1203 give 1206 > 1205.5, so the step turns negative.
                if (mScanLineTop + offset > mScanRect.bottom - mHalfCornerStrokeSize || mScanLineTop < mScanRect.top + mHalfCornerStrokeSize) {
                    mScanLineMoveStep = -mScanLineMoveStep;
                }
            } else {
                // Without reverse, the line jumps back to the top once its bottom edge passes the
                // inner bottom.
                if (mScanLineTop + offset > mScanRect.bottom - mHalfCornerStrokeSize) {
                    mScanLineTop = mScanRect.top + mHalfCornerStrokeSize + 0.5f;
                }
            }

        }
        // Only the scan rect area is invalidated, after mScanDelayTime ms. The next onDraw moves
        // the line again, which keeps the loop running.
        postInvalidateDelayed(mScanDelayTime,
                mScanRect.left,
                mScanRect.top,
                mScanRect.right,
                mScanRect.bottom
        );
    }

    /**
     * Maps the scan rect from view pixels to camera frame pixels. Camera y is paired with view
     * width and camera x with view height, which fits a portrait view over a resolution given in
     * landscape order. Using *= on the int fields truncates the results. Example: with a 1920 by
     * 1080 camera and a 540 by 960 view, both factors are 2, so left 145 becomes 290. Working on a
     * copy leaves mScanRect unchanged.
     */
    public Rect getScanRect(Point screenResolution, Point cameraResolution) {
        Rect rect = new Rect(mScanRect);
        float factorX = (float) cameraResolution.y / getWidth();
        float factorY = (float) cameraResolution.x / getHeight();
        rect.left *= factorX;
        rect.right *= factorX;
        rect.top *= factorY;
        rect.bottom *= factorY;
        return rect;
    }


    public int getScanRectWidth() {
        return mScanRectWidth;
    }

    /**
     * Takes effect at the next onSizeChanged.
     */
    public void setScanRectWidth(int mScanRectWidth) {
        this.mScanRectWidth = mScanRectWidth;
    }

    public int getScanRectHeight() {
        return mScanRectHeight;
    }

    /**
     * Takes effect at the next onSizeChanged, and mScanDelayTime keeps using the old height until
     * setScanTime runs.
     */
    public void setScanRectHeight(int mScanRectHeight) {
        this.mScanRectHeight = mScanRectHeight;
    }

    public boolean isScanRectCenter() {
        return isScanRectCenter;
    }

    /**
     * Like the other rect setters, this applies only when initScanRect next runs.
     */
    public void setScanRectCenter(boolean scanRectCenter) {
        isScanRectCenter = scanRectCenter;
    }

    public int getScanRectMarginTop() {
        return mScanRectMarginTop;
    }

    /**
     * Has no effect while isScanRectCenter is true, because initScanRect overwrites the margin.
     */
    public void setScanRectMarginTop(int mScanRectMarginTop) {
        this.mScanRectMarginTop = mScanRectMarginTop;
    }

    public int getMaskColor() {
        return mMaskColor;
    }

    public void setMaskColor(int mMaskColor) {
        this.mMaskColor = mMaskColor;
    }

    public int getScanTime() {
        return mScanTime;
    }

    public void setScanTime(int mScanTime) {
        this.mScanTime = mScanTime;
        // Math.abs is used because reverse mode can leave the step negative, so the delay depends
        // only on the step's size. Example: 3000 ms, a 6 px step and a 500 px height give 36 ms.
        mScanDelayTime = (int) (mScanTime * Math.abs(mScanLineMoveStep) / mScanRectHeight);
    }

    public int getCornerColor() {
        return mCornerColor;
    }

    public void setCornerColor(int mCornerColor) {
        this.mCornerColor = mCornerColor;
    }

    public int getCornerStrokeSize() {
        return mCornerStrokeSize;
    }

    public void setCornerStrokeSize(int mCornerStrokeSize) {
        this.mCornerStrokeSize = mCornerStrokeSize;
        // Keeps the half stroke size, which all drawing uses, in step with the new stroke size.
        mHalfCornerStrokeSize = mCornerStrokeSize / 2f;
    }

    public int getCornerlength() {
        return mCornerlength;
    }

    public void setCornerlength(int mCornerlength) {
        this.mCornerlength = mCornerlength;
    }

    public Drawable getScanLineDrawable() {
        return mScanLineDrawable;
    }

    public void setScanLineDrawable(Drawable mScanLineDrawable) {
        this.mScanLineDrawable = mScanLineDrawable;
        // Null clears the bitmap, so drawing falls back to the plain line.
        mScanLineBitmap = mScanLineDrawable == null ? null : ((BitmapDrawable) mScanLineDrawable).getBitmap();
    }

    public int getScanLineColor() {
        return mScanLineColor;
    }

    public void setScanLineColor(int mScanLineColor) {
        this.mScanLineColor = mScanLineColor;
    }

    public int getScanLineStrokeSize() {
        return mScanLineStrokeSize;
    }

    public void setScanLineStrokeSize(int mScanLineStrokeSize) {
        this.mScanLineStrokeSize = mScanLineStrokeSize;
    }

    public boolean isScanLineNeedReverse() {
        return isScanLineNeedReverse;
    }

    public void setScanLineNeedReverse(boolean scanLineNeedReverse) {
        isScanLineNeedReverse = scanLineNeedReverse;
    }

    public boolean isGridScanLineMode() {
        return isGridScanLineMode;
    }

    public void setGridScanLineMode(boolean gridScanLineMode) {
        // Switching modes resets neither the line position nor the sign of the step.
        isGridScanLineMode = gridScanLineMode;
    }
}

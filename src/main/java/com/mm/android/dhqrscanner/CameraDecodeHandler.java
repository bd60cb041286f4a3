/*
 * Decodes preview frames on the looper it is given, away from the thread that receives them. Each
 * DECODE_DATA message carries a frame and its size. The handler keeps the unrotated frame for
 * getData, rotates the frame when the device is in portrait, and asks the listener to decode it.
 * It then posts the string result with what 2 to the result handler.
 */
package com.mm.android.dhqrscanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mm.android.dhqrscanner.utils.QRScannerHelper;

public class CameraDecodeHandler extends Handler {

    public static final int DECODE_DATA = 0x01;

    DecodeListener mListener;
    Handler mResultHandler;
    Context mContext;

    /**
     * Holds the last frame received, before rotation. It is written on the decode thread and read
     * through getData by the result handler.
     */
    byte[] mData;

    public CameraDecodeHandler(Context context, Looper looper, Handler resultHandler, DecodeListener listener) {
        super(looper);
        mContext = context;
        mListener = listener;
        mResultHandler = resultHandler;
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case DECODE_DATA:
                String result = "";
                byte[] data = (byte[]) msg.obj;
                // A null frame, or a missing listener further down, returns without posting any
                // result.
                if (data == null) {
                    return;
                }
                mData = data;
                int width = msg.arg1;
                int height = msg.arg2;

                // 竖屏时将预览数据顺时针旋转90度，并交换宽高
                if (QRScannerHelper.isPortOrientation(mContext)) {
                    // Example: with width 4 and height 2, the pixel at x 1, y 0 sits at index 1
                    // and lands at 1*2+2-0-1 = 3. Only the first width*height bytes are moved, and
                    // any bytes after them stay zero in temp.
                    byte[] temp = new byte[mData.length];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++)
                            temp[x * height + height - y - 1] = mData[x + y * width];
                    }
                    data = temp;
                    width = msg.arg2;
                    height = msg.arg1;
                }

                if (mListener == null) {
                    return;
                }

                // 首次解析失败时以重试模式再解析一次
                try {
                    result = mListener.onHandleData(data, width, height, false);
                } catch (Exception e) {
                    try {
                        result = mListener.onHandleData(data, width, height, true);
                    } catch (Exception e1) {

                    }
                }

                // If both attempts threw, result stays empty, and the result handler treats that
                // as no code found and asks for another frame.
                Message m = mResultHandler.obtainMessage(2, result);
                mResultHandler.sendMessage(m);
                break;
        }
    }

    public byte[] getData() {
        return mData;
    }

    public interface DecodeListener {

        String onHandleData(byte[] data, int width, int height, boolean retry);

    }

}

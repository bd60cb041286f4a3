/*
 * Builds a QR code bitmap on a worker thread by passing the stored text, size and two colors to a
 * DHQREncoder inside an AsyncTask; call start to launch it and stopTask to cancel it.
 */
package com.mm.android.dhqrscanner.encode;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import com.mm.android.dhqrscanner.api.IEncode;

public class QREcodeTask extends AsyncTask<Void, Void, Bitmap> {

    IEncode mQREncoder = new DHQREncoder();
    String mInfo;
    int    mSize;
    int mQRColor;
    int mBackgroundColor;

    public QREcodeTask(String info, int size, int qrColor , int backgroundColor) {
        mInfo = info;
        mSize = size;
        mQRColor = qrColor;
        mBackgroundColor = backgroundColor;
    }

    /**
     * Builds the QR code bitmap in the background.
     */
    @Override
    protected Bitmap doInBackground(Void... voids) {
        return mQREncoder.buildQRCode(mInfo, mSize , mQRColor , mBackgroundColor);
    }

    /**
     * execute QREcodeTask.
     * @return current QREcodeTask
     */
    public QREcodeTask start() {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets this
        // encode run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            execute();
        }

        return this;
    }

    /**
     * stop QREcodeTask.
     */
    public void stopTask() {
        // cancel(true) may also interrupt the worker thread while it is encoding.
        if (getStatus() != AsyncTask.Status.FINISHED) {
            cancel(true);
        }
    }


}

package com.mm.android.dhqrscanner.api;

import android.graphics.Bitmap;

public interface IEncode {

    /**
     * @return a size x size QR code bitmap, or null when the info can't be encoded
     */
    Bitmap buildQRCode(String info, int size, int qrColor, int backgroundColor);

}

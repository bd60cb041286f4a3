/*
 * Declares the scanner controls a host calls: resume, pause, destroy, flash on or off, restart,
 * and scanning only inside a rect.
 */
package com.mm.android.dhqrscanner.api;

public interface IDHScanner {

    void onScanResume();

    void onScanPause();

    void onScanDestory();

    void onFlash(boolean open);

    void restartScan();

    void setScanInRect(boolean isScanInRect);

}

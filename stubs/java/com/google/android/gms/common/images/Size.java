/*
 * Stand-in for com.google.android.gms.common.images.Size of Google Play services (the preview size
 * that CameraSource.getPreviewSize returns). Only the members the project calls.
 */
package com.google.android.gms.common.images;

public class Size {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}

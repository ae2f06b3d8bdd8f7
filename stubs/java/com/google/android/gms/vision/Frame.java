/*
 * Stand-in for com.google.android.gms.vision.Frame of the Play services vision API: an image given
 * to a Detector. Here a frame is always a Bitmap (the stand-in camera delivers bitmaps too).
 * Only the members the project and the other stand-ins call.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap mBitmap;

    private Frame() {
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap image) {
            mFrame.mBitmap = image;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}

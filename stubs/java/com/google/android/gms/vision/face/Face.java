/*
 * Stand-in for com.google.android.gms.vision.face.Face of the Play services vision API: a face
 * found by the stand-in FaceDetector, in the coordinates of the frame it was found in (position =
 * top left corner of the face box). Only the members the project calls.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.Collections;
import java.util.List;

public class Face {
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;
    private final List<Landmark> mLandmarks;

    public Face(PointF position, float width, float height, List<Landmark> landmarks) {
        mPosition = position;
        mWidth = width;
        mHeight = height;
        mLandmarks = Collections.unmodifiableList(landmarks);
    }

    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public List<Landmark> getLandmarks() {
        return mLandmarks;
    }
}

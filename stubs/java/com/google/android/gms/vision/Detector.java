/*
 * Stand-in for com.google.android.gms.vision.Detector of the Play services vision API: detect() on
 * a single frame, or receiveFrame() handing the detections of a camera frame to the processor.
 * Only the members the project and the other stand-ins call.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> mProcessor;

    public abstract SparseArray<T> detect(Frame frame);

    /** The stand-in face engine needs no download: always ready. */
    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    /** Detects on the frame and gives the result to the processor (if one is set). */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (mProcessor != null) {
            mProcessor.receiveDetections(new Detections<>(items));
        }
    }

    /** Releases the processor (its trackers end). */
    public void release() {
        if (mProcessor != null) {
            mProcessor.release();
            mProcessor = null;
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> mDetectedItems;

        Detections(SparseArray<T> detectedItems) {
            mDetectedItems = detectedItems;
        }

        /** The items of the frame by id. */
        public SparseArray<T> getDetectedItems() {
            return mDetectedItems;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}

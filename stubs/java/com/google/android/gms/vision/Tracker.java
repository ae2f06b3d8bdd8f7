/*
 * Stand-in for com.google.android.gms.vision.Tracker of the Play services vision API: receives
 * the life of one detected item from a MultiProcessor. Every method does nothing unless overridden.
 */
package com.google.android.gms.vision;

public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}

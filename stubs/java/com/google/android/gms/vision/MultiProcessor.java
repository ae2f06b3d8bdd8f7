/*
 * Stand-in for com.google.android.gms.vision.MultiProcessor of the Play services vision API: one
 * Tracker per item id, made by the Factory. A new id gets onNewItem then onUpdate; a known id gets
 * onUpdate; an id missing from a frame gets onMissing and onDone at once (no gap frames); release
 * ends every tracker with onDone.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiProcessor<T> implements Detector.Processor<T> {
    private final Factory<T> mFactory;
    private final Map<Integer, Tracker<T>> mTrackers = new HashMap<>();

    private MultiProcessor(Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = mTrackers.get(id);
            if (tracker == null) {
                tracker = mFactory.create(item);
                mTrackers.put(id, tracker);
                tracker.onNewItem(id, item);
            }
            tracker.onUpdate(detections, item);
        }
        List<Integer> gone = new ArrayList<>();
        for (Integer id : mTrackers.keySet()) {
            if (items.indexOfKey(id) < 0) {
                gone.add(id);
            }
        }
        for (Integer id : gone) {
            Tracker<T> tracker = mTrackers.remove(id);
            tracker.onMissing(detections);
            tracker.onDone();
        }
    }

    @Override
    public synchronized void release() {
        for (Tracker<T> tracker : mTrackers.values()) {
            tracker.onDone();
        }
        mTrackers.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> mFactory;

        public Builder(Factory<T> factory) {
            mFactory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(mFactory);
        }
    }
}

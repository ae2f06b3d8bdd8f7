/*
 * Stand-in for com.google.android.gms.vision.face.FaceDetector of the Play services vision API,
 * and so for the Play services face engine. It does not look at pixels: the faces are those of the
 * description file <dir>/picture.faces beside the camera picture <dir>/picture.jpg (<dir>: system
 * property "camera.dir", else getFilesDir()/camera; format in CameraScene). No description file,
 * no face.
 *
 * Every frame is taken as a view of that one picture, stretched to the frame's size and maybe
 * turned: when the frame's width/height ratio is nearer to the picture turned by -90 degrees
 * (height/width) than to the picture as stored, the points are turned as the screen and the
 * stand-in camera turn landscape pictures: (x, y) -> (y, pictureWidth - x). Then x and y are
 * scaled separately by frame size / (turned) picture size. The face box is the box of its two
 * mapped corners.
 *
 * Ids: with tracking on, a face's id is its line number among the faces (0 first), the same from
 * frame to frame; with tracking off every detection gets a new id. NO_LANDMARKS gives faces
 * without landmarks. The classification type is accepted and not used (the description has no
 * eye or smile probabilities).
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.CameraScene;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class FaceDetector extends Detector<Face> {
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;
    public static final int ALL_CLASSIFICATIONS = 1;

    private static final String[] LANDMARK_NAMES = {"BOTTOM_MOUTH", "LEFT_CHEEK", "LEFT_EAR_TIP",
            "LEFT_EAR", "LEFT_EYE", "LEFT_MOUTH", "NOSE_BASE", "RIGHT_CHEEK", "RIGHT_EAR_TIP",
            "RIGHT_EAR", "RIGHT_EYE", "RIGHT_MOUTH"};

    private final Context mContext;
    private int mLandmarkType = NO_LANDMARKS;
    private boolean mTrackingEnabled = true;
    private int mNextId = 0;

    private FaceDetector(Context context) {
        mContext = context;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        File description = CameraScene.faces(mContext);
        if (!description.isFile()) {
            return faces;
        }
        List<String> lines;
        Bitmap picture;
        try {
            lines = Files.readAllLines(description.toPath(), StandardCharsets.UTF_8);
            byte[] bytes = CameraScene.readPicture(mContext);
            picture = (bytes == null) ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new IllegalStateException("Camera scene not readable: " + CameraScene.dir(mContext), e);
        }
        // Without the picture there is nothing the faces could be matched to.
        if (picture == null) {
            return faces;
        }
        float pictureW = picture.getWidth();
        float pictureH = picture.getHeight();
        float frameW = frame.getBitmap().getWidth();
        float frameH = frame.getBitmap().getHeight();

        double frameRatio = frameW / frameH;
        boolean turned = Math.abs(Math.log(frameRatio / (pictureH / pictureW)))
                < Math.abs(Math.log(frameRatio / (pictureW / pictureH)));
        Mapping mapping = new Mapping(turned, pictureW, pictureH, frameW, frameH);

        int index = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Face face = parseFace(line, mapping);
            int id = mTrackingEnabled ? index : mNextId++;
            faces.put(id, face);
            index++;
        }
        return faces;
    }

    /** One line: left top width height TYPE:x,y ... */
    private Face parseFace(String line, Mapping mapping) {
        String[] parts = line.split("\\s+");
        if (parts.length < 4) {
            throw new IllegalArgumentException("Face line needs left top width height: " + line);
        }
        float left = Float.parseFloat(parts[0]);
        float top = Float.parseFloat(parts[1]);
        float width = Float.parseFloat(parts[2]);
        float height = Float.parseFloat(parts[3]);
        PointF a = mapping.map(left, top);
        PointF b = mapping.map(left + width, top + height);

        List<Landmark> landmarks = new ArrayList<>();
        for (int i = 4; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            int comma = parts[i].indexOf(',', colon + 1);
            if (colon < 0 || comma < 0) {
                throw new IllegalArgumentException("Landmark must be TYPE:x,y: " + parts[i]);
            }
            int type = landmarkType(parts[i].substring(0, colon));
            float x = Float.parseFloat(parts[i].substring(colon + 1, comma));
            float y = Float.parseFloat(parts[i].substring(comma + 1));
            if (mLandmarkType == ALL_LANDMARKS) {
                landmarks.add(new Landmark(mapping.map(x, y), type));
            }
        }
        return new Face(new PointF(Math.min(a.x, b.x), Math.min(a.y, b.y)),
                Math.abs(b.x - a.x), Math.abs(b.y - a.y), landmarks);
    }

    private static int landmarkType(String name) {
        for (int i = 0; i < LANDMARK_NAMES.length; i++) {
            if (LANDMARK_NAMES[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown landmark type: " + name);
    }

    /** From picture pixels (as stored) to frame pixels. */
    private static final class Mapping {
        private final boolean mTurned;
        private final float mPictureW;
        private final float mScaleX;
        private final float mScaleY;

        Mapping(boolean turned, float pictureW, float pictureH, float frameW, float frameH) {
            mTurned = turned;
            mPictureW = pictureW;
            // The turned picture is pictureH wide and pictureW high.
            mScaleX = frameW / (turned ? pictureH : pictureW);
            mScaleY = frameH / (turned ? pictureW : pictureH);
        }

        PointF map(float x, float y) {
            if (mTurned) {
                return new PointF(y * mScaleX, (mPictureW - x) * mScaleY);
            }
            return new PointF(x * mScaleX, y * mScaleY);
        }
    }

    public static class Builder {
        private final FaceDetector mDetector;

        public Builder(Context context) {
            mDetector = new FaceDetector(context);
        }

        /** Accepted and not used: the description carries no classification. */
        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            mDetector.mLandmarkType = landmarkType;
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            mDetector.mTrackingEnabled = trackingEnabled;
            return this;
        }

        public FaceDetector build() {
            return mDetector;
        }
    }
}

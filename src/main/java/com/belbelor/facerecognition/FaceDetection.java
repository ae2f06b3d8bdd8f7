package com.belbelor.facerecognition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

/**
 * Verificación del selfie en dos pasos, con el mismo motor de caras que la vista previa
 * (FaceDetector de Play services vision, sin seguimiento y con todos los landmarks):
 * setFaceEyes marca los dos ojos y setFaceContour el contorno de la cara. Cada paso busca las
 * caras en el bitmap dado, toma la mayor, y devuelve una copia mutable del bitmap con la marca
 * pintada (para mostrarla en la MyImageView), o null si no hay cara (o, en setFaceEyes, si no se
 * encuentran los dos ojos). El bitmap dado no se modifica.
 * No toca la vista: de ella sólo usa el Context. Puede llamarse fuera del hilo de UI.
 */
public class FaceDetection {
    private final MyImageView mImageView;
    private final Bitmap mBitmap;

    public FaceDetection(MyImageView imageView, Bitmap bitmap) {
        mImageView = imageView;
        mBitmap = bitmap;
    }

    /** Copia del bitmap con un círculo en cada ojo, o null sin cara o sin los dos ojos. */
    public Bitmap setFaceEyes() {
        Face face = findFace();
        if (face == null) {
            return null;
        }
        PointF leftEye = null;
        PointF rightEye = null;
        for (Landmark landmark : face.getLandmarks()) {
            if (landmark.getType() == Landmark.LEFT_EYE) {
                leftEye = landmark.getPosition();
            } else if (landmark.getType() == Landmark.RIGHT_EYE) {
                rightEye = landmark.getPosition();
            }
        }
        if ((leftEye == null) || (rightEye == null)) {
            return null;
        }

        Bitmap painted = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(painted);
        Paint paint = stroke(Color.CYAN);
        // Radio proporcional a la cara: un décimo de su anchura.
        float radius = Math.max(face.getWidth() / 10f, 4f);
        canvas.drawCircle(leftEye.x, leftEye.y, radius, paint);
        canvas.drawCircle(rightEye.x, rightEye.y, radius, paint);
        return painted;
    }

    /** Copia del bitmap con el óvalo del contorno de la cara (su recuadro), o null sin cara. */
    public Bitmap setFaceContour() {
        Face face = findFace();
        if (face == null) {
            return null;
        }

        Bitmap painted = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(painted);
        Paint paint = stroke(Color.YELLOW);
        PointF position = face.getPosition();
        canvas.drawOval(new RectF(position.x, position.y, position.x + face.getWidth(), position.y + face.getHeight()), paint);
        return painted;
    }

    private static Paint stroke(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        return paint;
    }

    /** La cara mayor del bitmap, o null si no hay ninguna. */
    private Face findFace() {
        FaceDetector detector = new FaceDetector.Builder(mImageView.getContext())
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();
        try {
            SparseArray<Face> faces = detector.detect(new Frame.Builder().setBitmap(mBitmap).build());
            Face biggest = null;
            for (int i = 0; i < faces.size(); i++) {
                Face face = faces.valueAt(i);
                if ((biggest == null) || (face.getWidth() * face.getHeight() > biggest.getWidth() * biggest.getHeight())) {
                    biggest = face;
                }
            }
            return biggest;
        } finally {
            detector.release();
        }
    }
}

package com.belbelor.facerecognition;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.belbelor.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

/**
 * Gráfico de una cara seguida en la vista previa: el recuadro de la cara, sus landmarks y el id
 * del seguimiento, pasados de coordenadas del frame a la capa (GraphicOverlay).
 * updateFace puede llegar desde cualquier hilo; la cara se guarda y la capa se redibuja.
 */
public class FaceGraphic extends GraphicOverlay.Graphic {
    private static final float BOX_STROKE_WIDTH = 5.0f;
    private static final float LANDMARK_RADIUS = 6.0f;
    private static final float ID_TEXT_SIZE = 40.0f;

    private final Paint mBoxPaint;
    private final Paint mLandmarkPaint;
    private final Paint mIdPaint;

    private volatile Face mFace;
    private int mFaceId;

    public FaceGraphic(GraphicOverlay overlay) {
        super(overlay);

        mBoxPaint = new Paint();
        mBoxPaint.setColor(Color.GREEN);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH);

        mLandmarkPaint = new Paint();
        mLandmarkPaint.setColor(Color.YELLOW);
        mLandmarkPaint.setStyle(Paint.Style.FILL);

        mIdPaint = new Paint();
        mIdPaint.setColor(Color.GREEN);
        mIdPaint.setTextSize(ID_TEXT_SIZE);
    }

    /** Id del seguimiento de esta cara (el que da el MultiProcessor). */
    public void setId(int id) {
        mFaceId = id;
    }

    /** Nueva posición de la cara; se dibuja en el siguiente repintado de la capa. */
    public void updateFace(Face face) {
        mFace = face;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Face face = mFace;
        if (face == null) {
            return;
        }

        // Recuadro: las dos esquinas del frame pasadas a la vista (con la cámara frontal el eje X
        // queda invertido, de ahí min/max).
        PointF position = face.getPosition();
        float x1 = translateX(position.x);
        float x2 = translateX(position.x + face.getWidth());
        float top = translateY(position.y);
        float bottom = translateY(position.y + face.getHeight());
        float left = Math.min(x1, x2);
        float right = Math.max(x1, x2);
        canvas.drawRect(left, top, right, bottom, mBoxPaint);

        for (Landmark landmark : face.getLandmarks()) {
            canvas.drawCircle(translateX(landmark.getPosition().x), translateY(landmark.getPosition().y),
                    LANDMARK_RADIUS, mLandmarkPaint);
        }

        canvas.drawText("id: " + mFaceId, left, top - BOX_STROKE_WIDTH * 2, mIdPaint);
    }
}

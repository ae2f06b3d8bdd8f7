package com.belbelor.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Capa transparente sobre la vista previa de la cámara que dibuja los gráficos de las caras
 * seguidas (FaceGraphic). Las posiciones llegan en coordenadas del frame de la vista previa;
 * setCameraInfo da el tamaño de ese frame y la cámara, y cada Graphic las pasa a coordenadas de
 * la vista con scaleX/scaleY/translateX/translateY. Con la cámara frontal la imagen se ve como en
 * un espejo, así que translateX invierte el eje X.
 * add y remove pueden llamarse desde cualquier hilo; la vista se redibuja con postInvalidate.
 */
public class GraphicOverlay extends View {
    private final Object mLock = new Object();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private float mWidthScaleFactor = 1.0f;
    private float mHeightScaleFactor = 1.0f;
    private int mFacing = CameraSource.CAMERA_FACING_BACK;
    private final Set<Graphic> mGraphics = new LinkedHashSet<>();

    /**
     * Un elemento dibujado sobre la capa. Las subclases implementan draw y usan los métodos de
     * escala para pasar de coordenadas del frame a coordenadas de la vista.
     */
    public static abstract class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        /** Dibuja el gráfico en el canvas de la capa, en coordenadas de la vista. */
        public abstract void draw(Canvas canvas);

        /** Longitud horizontal del frame a la escala de la vista. */
        public float scaleX(float horizontal) {
            return horizontal * mOverlay.mWidthScaleFactor;
        }

        /** Longitud vertical del frame a la escala de la vista. */
        public float scaleY(float vertical) {
            return vertical * mOverlay.mHeightScaleFactor;
        }

        /** Coordenada X del frame en la vista (espejo con la cámara frontal). */
        public float translateX(float x) {
            if (mOverlay.mFacing == CameraSource.CAMERA_FACING_FRONT) {
                return mOverlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        /** Coordenada Y del frame en la vista. */
        public float translateY(float y) {
            return scaleY(y);
        }

        /** Pide redibujar la capa. */
        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Añade un gráfico (una sola vez aunque se añada de nuevo) y redibuja. */
    public void add(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    /** Quita un gráfico y redibuja. */
    public void remove(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Tamaño del frame de la vista previa tal como se ve (ancho y alto ya girados a la orientación
     * de la pantalla) y cámara usada (CameraSource.CAMERA_FACING_*).
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            if ((mPreviewWidth != 0) && (mPreviewHeight != 0)) {
                mWidthScaleFactor = (float) getWidth() / (float) mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / (float) mPreviewHeight;
            }
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}

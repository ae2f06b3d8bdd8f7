package com.belbelor.facerecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView del selfie capturado. Las marcas de la verificación (ojos, contorno, landmarks) se
 * pintan sobre el propio bitmap que muestra, y getPaintedBitmap devuelve una copia de ese bitmap
 * con lo pintado, a su tamaño.
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Copia mutable (ARGB_8888) del bitmap mostrado con lo pintado en él. Si no se muestra ningún
     * bitmap, la vista tal cual (vacía) dibujada en un bitmap de su tamaño.
     */
    public Bitmap getPaintedBitmap() {
        Drawable drawable = getDrawable();
        if ((drawable instanceof BitmapDrawable) && (((BitmapDrawable) drawable).getBitmap() != null)) {
            return ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        }
        Bitmap empty = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(empty));
        return empty;
    }
}

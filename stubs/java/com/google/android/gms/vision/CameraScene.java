/*
 * Stand-in part, not a Play services class: the scene seen by the stand-ins of the device camera
 * (com.google.android.gms.vision.CameraSource) and of the Play services face engine
 * (com.google.android.gms.vision.face.FaceDetector). Both read the same two files, which the run
 * puts in place:
 *
 *   <dir>/picture.jpg    the picture (JPEG or PNG bytes): what takePicture returns, and the preview
 *   <dir>/picture.faces  the faces in it; no file, no face
 *
 * <dir> is the system property "camera.dir" when set, else the app's files dir + "/camera"
 * (Context.getFilesDir()).
 *
 * picture.faces is plain text, one face per line (blank lines and lines starting with # are
 * skipped), numbers in the pixels of picture.jpg as stored (before any turning):
 *
 *   left top width height TYPE:x,y TYPE:x,y ...
 *
 * TYPE is a Landmark constant name: BOTTOM_MOUTH, LEFT_CHEEK, LEFT_EAR_TIP, LEFT_EAR, LEFT_EYE,
 * LEFT_MOUTH, NOSE_BASE, RIGHT_CHEEK, RIGHT_EAR_TIP, RIGHT_EAR, RIGHT_EYE, RIGHT_MOUTH.
 * Example: 120 90 200 240 LEFT_EYE:170,170 RIGHT_EYE:270,170 NOSE_BASE:220,230 ...
 *
 * The camera is the one of a phone held upright: a landscape picture (wider than high) is the
 * sensor's sideways image, which stands upright once turned by -90 degrees, as
 * Paso01_CapturaDigital turns it.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class CameraScene {

    private CameraScene() {
    }

    /** The folder holding picture.jpg and picture.faces. */
    public static File dir(Context context) {
        String dir = System.getProperty("camera.dir");
        if (dir != null && dir.length() > 0) {
            return new File(dir);
        }
        return new File(context.getFilesDir(), "camera");
    }

    public static File picture(Context context) {
        return new File(dir(context), "picture.jpg");
    }

    public static File faces(Context context) {
        return new File(dir(context), "picture.faces");
    }

    /** The picture's bytes, or null when there is no picture. */
    public static byte[] readPicture(Context context) throws IOException {
        File file = picture(context);
        if (!file.isFile()) {
            return null;
        }
        return Files.readAllBytes(file.toPath());
    }

    /** The picture turned upright: a landscape picture is turned by -90 degrees. */
    public static Bitmap upright(Bitmap picture) {
        if (picture.getHeight() < picture.getWidth()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        }
        return picture;
    }
}

/*
 * Stand-in for com.google.android.gms.vision.CameraSource of the Play services vision API, and so
 * for the device's camera. The camera sees the scene described in CameraScene: the picture file
 * <dir>/picture.jpg, <dir> being the system property "camera.dir" or else getFilesDir()/camera.
 *
 * - start(): fails with IOException when there is no picture (as a missing camera would);
 *   otherwise it posts one preview frame (the scene is still) on the main looper, which the
 *   detector turns into detections for its processor. The frame is the picture turned upright
 *   (landscape pictures by -90 degrees, see CameraScene) and scaled to the requested preview
 *   size in that orientation (640x480 requested gives a 480x640 frame for an upright picture).
 *   Nothing is drawn on the surface.
 * - takePicture(): when started, posts on the main looper the shutter callback (if any) and then
 *   the picture callback with the bytes of picture.jpg as they are now.
 * - stop() drops a frame not yet delivered; release() also releases the detector.
 * The requested fps is not used: one frame per start.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private Context mContext;
    private Detector<?> mDetector;
    private int mFacing = CAMERA_FACING_BACK;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted = false;
    private Runnable mFrameDelivery;

    private CameraSource() {
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (this) {
            if (mStarted) {
                return this;
            }
            byte[] bytes = CameraScene.readPicture(mContext);
            if (bytes == null) {
                throw new IOException("No camera picture at " + CameraScene.picture(mContext));
            }
            Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (picture == null) {
                throw new IOException("Camera picture not readable: " + CameraScene.picture(mContext));
            }
            Bitmap upright = CameraScene.upright(picture);
            int longSide = Math.max(mRequestedPreviewWidth, mRequestedPreviewHeight);
            int shortSide = Math.min(mRequestedPreviewWidth, mRequestedPreviewHeight);
            Bitmap preview = (upright.getHeight() >= upright.getWidth())
                    ? Bitmap.createScaledBitmap(upright, shortSide, longSide, true)
                    : Bitmap.createScaledBitmap(upright, longSide, shortSide, true);
            final Frame frame = new Frame.Builder().setBitmap(preview).build();
            mStarted = true;
            mFrameDelivery = new Runnable() {
                @Override
                public void run() {
                    synchronized (CameraSource.this) {
                        if (!mStarted || mFrameDelivery != this) {
                            return;
                        }
                        mFrameDelivery = null;
                    }
                    mDetector.receiveFrame(frame);
                }
            };
            mHandler.post(mFrameDelivery);
            return this;
        }
    }

    public synchronized void stop() {
        mStarted = false;
        if (mFrameDelivery != null) {
            mHandler.removeCallbacks(mFrameDelivery);
            mFrameDelivery = null;
        }
    }

    public void release() {
        stop();
        mDetector.release();
    }

    /** The preview size in camera terms (width the long side for a landscape request). */
    public Size getPreviewSize() {
        return new Size(mRequestedPreviewWidth, mRequestedPreviewHeight);
    }

    public int getCameraFacing() {
        return mFacing;
    }

    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        final byte[] bytes;
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            try {
                bytes = CameraScene.readPicture(mContext);
            } catch (IOException e) {
                return;
            }
        }
        if (bytes == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(bytes);
                }
            }
        });
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final CameraSource mCameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            mCameraSource.mContext = context;
            mCameraSource.mDetector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        /** Accepted and not used: the stand-in delivers one frame per start. */
        public Builder setRequestedFps(float fps) {
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }
}

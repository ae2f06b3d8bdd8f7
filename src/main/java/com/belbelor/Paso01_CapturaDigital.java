/*
 * Captures a front-camera selfie, checks that a face with enough landmarks is in it, and passes
 * the capture on to the next step. While the live preview runs, GraphicFaceTracker draws each
 * detected face on the overlay and keeps the latest one in myFinalFace. Pressing the picture
 * button takes the photo, rotates and scales it to the preview area, releases the camera and
 * starts MyTaskVerifyImage. That task runs two FaceDetection stages and a landmark count off the
 * UI thread, then posts updateResult to enable or disable the convert button. In parallel, each
 * onResume starts MyTaskGPSLocation, which polls for a position until it gets one or onPause
 * cancels it.
 */
package com.belbelor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belbelor.facerecognition.FaceDetection;
import com.belbelor.facerecognition.FaceGraphic;
import com.belbelor.facerecognition.MyImageView;
import com.belbelor.geolocation.GPSUtils;
import com.belbelor.ui.camera.CameraSourcePreview;
import com.belbelor.ui.camera.GraphicOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shares its bitmaps and flags between the UI thread and two AsyncTasks, and the UI thread touches
 * views only through runnables posted to myHandler.
 */
public class Paso01_CapturaDigital extends Activity {

    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    private Context myContext;
    private Typeface mFontType;
    private MyImageView myImageView;
    /**
     * myOriginalCapture is the full-size decoded photo, upright after any rotation, and
     * bmpSelfieImg is the copy scaled to the preview area. myTemporalImg holds the output of the
     * latest FaceDetection stage, and myPaintedSelfie holds a copy of what the image view painted
     * from it.
     */
    private Bitmap myTemporalImg, myPaintedSelfie, myOriginalCapture, bmpSelfieImg;
    /**
     * Set by the live tracker on every update, so it holds the last face seen before the picture
     * was taken, and it is null if no face was ever reported.
     */
    private Face myFinalFace;
    private ProgressDialog progressBar;
    /**
     * Text written by the background task and read by updateStatus on the UI thread.
     */
    private String textoProcessDlg;
    /**
     * bMatchOK drives the convert button in updateResult, and bRotated selects how
     * MyTaskVerifyImage computes the landmark scale.
     */
    private boolean gpsFinished = false, bMatchOK = false, bRotated = false;
    /**
     * Empty means there is no message, so updateResult shows a toast only when this has text.
     */
    private String strError = "";
    private MyTaskGPSLocation gpsTask;
    /**
     * Created while the Activity is constructed on the main thread, so runnables posted here run
     * on the UI thread, where views may be changed.
     */
    final Handler myHandler = new Handler();


    // CAMERA STUFF
    private CameraSource mCameraSource = null;


    /**
     * The first call shows the dialog, and setContentView works only after show(), which is why
     * that order is kept. Later calls only replace the status text.
     */
    final Runnable updateStatus = new Runnable() {
        public void run() {
            if (!progressBar.isShowing()) {
                progressBar.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                progressBar.show();
                progressBar.setContentView(R.layout.progressdialog);
                ((TextView) progressBar.findViewById(R.id.textView0)).setTypeface(mFontType);
                ((TextView) progressBar.findViewById(R.id.textView1)).setTypeface(mFontType);
            }
            ((TextView) progressBar.findViewById(R.id.textView1)).setText(textoProcessDlg);
        }
    };

    /**
     * Runs after each FaceDetection stage, and the copy it keeps becomes the input of the next
     * stage.
     */
    final Runnable updateBitmap = new Runnable() {
        public void run() {
            myImageView.invalidate();
            myImageView.setImageBitmap(myTemporalImg);
            myImageView.setVisibility(View.VISIBLE);
            // Keep a copy of the painted image for the next analysis step.
            myPaintedSelfie = myImageView.getPaintedBitmap().copy(Bitmap.Config.RGB_565, true);
        }
    };

    // Show result of MatchProcess
    final Runnable updateResult = new Runnable() {
        // Reads bMatchOK and strError only after the verify task has set them, because it is
        // posted from onPostExecute.
        public void run() {
            // If the analyzed image is good, enable the convert button
            if (bMatchOK) {
                // Full alpha with enabled state marks a usable capture, and 0.25 alpha with
                // disabled state is used everywhere else, as in onCreate.
                findViewById(R.id.Scan_CONVERT).setAlpha(1.0f);
                findViewById(R.id.Scan_CONVERT).setEnabled(true);
            } else {
                if (strError.length() > 0) {
                    Toast.makeText(Paso01_CapturaDigital.this, strError, Toast.LENGTH_SHORT).show();
                }
                findViewById(R.id.Scan_CONVERT).setAlpha(0.25f);
                findViewById(R.id.Scan_CONVERT).setEnabled(false);
            }

        }
    };


    /**
     * Posted from the GPS task, because a dialog can't be built on its background thread.
     * setCancelable(false) forces a choice between the two buttons.
     */
    final Runnable askForEnablingGPS = new Runnable() {

        @Override
        public void run() {

            AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
            builder.setMessage(getString(R.string.gps_disabled))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.gps_configuration),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent myIntent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Opens the system location settings. When the user comes
                                    // back, onResume starts a new GPS task that checks the setting
                                    // again.
                                    startActivity(myIntent);
                                }
                            });
            builder.setNegativeButton(getString(R.string.gps_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Declining location leaves this screen, so no capture can go on without a
                    // position source.
                    onBackPressed();
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.capturadigital);
        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.faceOverlay);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without the permission mCameraSource stays null, startCameraSource in onResume then does
        // nothing, and the first picture press builds the source.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            requestCameraPermission();
        }

        try {
            myContext = Paso01_CapturaDigital.this;

            // TITLE FONT
            Typeface mLogofont = Typeface.createFromAsset(getAssets(), "fonts/NeutraText-Demi.otf");
            mFontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Book.otf");
            ((TextView) findViewById(R.id.activity_TITLE)).setTypeface(mLogofont);

            // PROGRESS DIALOG BOX
            progressBar = new ProgressDialog(myContext);

            // COMPONENTES DE LA IMAGEN CAPTURADA
            bRotated = false;
            findViewById(R.id.Scan_CONVERT).setAlpha(0.25f);
            findViewById(R.id.Scan_CONVERT).setEnabled(false);
            myImageView = (MyImageView) findViewById(R.id.imageView1);

            // Adjust the margins of the preview layout based on the available size of the outer layout.
            ViewTreeObserver vto = findViewById(R.id.myLinearLayout).getViewTreeObserver();
            // The listener runs once, after the first layout, when myLinearLayout has a real
            // width.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    // Get rid of listener after using it.
                    findViewById(R.id.myLinearLayout).getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int iWidth = findViewById(R.id.myLinearLayout).getWidth();
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    // Each side margin is twice the gap between the screen width and the layout
                    // width. For example, a 1080 px screen and a 1000 px layout give 160 px on the
                    // left and on the right.
                    int iA = (width - iWidth) * 2;

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.myRelativeLayout).getLayoutParams();
                    layoutParams.setMargins(iA, 0, iA, 0);

                    findViewById(R.id.myRelativeLayout).requestLayout();

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // BACK BUTTON
        Button imageButton0 = (Button) findViewById(R.id.Scan_BACK);
        imageButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                finish();
            }
        });

        // PICTURE BUTTON
        Button imageButton1 = (Button) findViewById(R.id.picture);
        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // No camera source --> restart the live preview for a fresh picture
                    if (mCameraSource == null) {
                        // A null source means a picture was already taken or the preview failed to
                        // start, so this press clears the shown photo and starts the preview
                        // again.
                        myImageView.invalidate();
                        myImageView.setImageBitmap(null);
                        myImageView.setVisibility(View.INVISIBLE);
                        mPreview.setVisibility(View.VISIBLE);
                        createCameraSource();
                        startCameraSource();
                        return;
                    }

                    // Take the picture (and rotate it if needed).
                    mCameraSource.takePicture(null, new CameraSource.PictureCallback() {

                        @Override
                        public void onPictureTaken(byte[] bytes) {
                            try {

                                // Rotate Bitmap if necessary for proper orientation
                                myOriginalCapture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                //PORTRAIT OR LANDSCAPE
                                float rotate = (myOriginalCapture.getHeight() < myOriginalCapture.getWidth()) ? -90 : 0;

                                // ROTATE IF SIDEWAYS
                                if (rotate != 0f) {
                                    // Only a photo that is wider than tall is turned by -90
                                    // degrees, and that case also sets bRotated.
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(rotate);
                                    myOriginalCapture = Bitmap.createBitmap(myOriginalCapture, 0, 0, myOriginalCapture.getWidth(), myOriginalCapture.getHeight(), matrix, true);
                                    bRotated = true;

                                    // Escalado del Bitmap
                                    float myAR = (float) myOriginalCapture.getWidth() / (float) myOriginalCapture.getHeight();
                                    // For a 480x640 upright photo the aspect ratio is 0.75, so a
                                    // 1000 px wide layout gives a width of about 1333. The scale
                                    // to the layout's full size a few lines below replaces these
                                    // dimensions.
                                    int iScaledHeight = findViewById(R.id.myRelativeLayout).getHeight();
                                    int iScaledWith = (int) ((float) findViewById(R.id.myRelativeLayout).getWidth() / myAR);
                                    bmpSelfieImg = Bitmap.createScaledBitmap(myOriginalCapture, iScaledWith, iScaledHeight, true);
                                } else {
                                    // An upright photo is decoded a second time from the same
                                    // bytes, so bmpSelfieImg is a separate bitmap from
                                    // myOriginalCapture.
                                    bRotated = false;
                                    int myHeight = myOriginalCapture.getHeight();
                                    int myWitdh = myOriginalCapture.getWidth();
                                    bmpSelfieImg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                }

                                // Close Preview
                                mCameraSource.release();
                                // Setting this to null is what makes the next picture press
                                // restart the preview, and onResume will not restart it while it
                                // stays null.
                                mCameraSource = null;

                                // Scale Image
                                bmpSelfieImg = Bitmap.createScaledBitmap(bmpSelfieImg, findViewById(R.id.myRelativeLayout).getWidth(), findViewById(R.id.myRelativeLayout).getHeight(), true);

                                // Display Image
                                myImageView.setImageBitmap(bmpSelfieImg);
                                // The photo takes the place of the live preview inside the same
                                // layout, which is why it was scaled to that layout's size.
                                myImageView.setVisibility(View.VISIBLE);
                                mPreview.setVisibility(View.INVISIBLE);

                                // Start verifying the image.
                                new MyTaskVerifyImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } catch (Exception e) {
                                // Any failure during decoding or scaling is only printed, so the
                                // verify task doesn't start and the convert button keeps its
                                // state.
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // CONVERT BUTTON
        Button imageButton2 = (Button) findViewById(R.id.Scan_CONVERT);
        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Initialize pdf file
                    Docs_Generator pdfDoc = new Docs_Generator(myContext);
                    // The arguments are height 300 and width 225, so a 480x640 capture is scaled
                    // by 0.46875 on both axes to 225x300.
                    Bitmap myTmpBitmap = getResizedBitmap(myOriginalCapture, 300, 225);
                    pdfDoc.SetBitmapSelfie(myTmpBitmap);
                    // The map bitmap is set to null, and the GPS task builds no bitmap for it.
                    pdfDoc.SetBitmapGoogleMap(null);

                    // Get Timestamp
                    DateFormat mydf = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.UK);
                    // The pattern gives date and time with seconds. The UK locale fixes the
                    // formatting rules whatever the device locale is.
                    String strTimeStamp = mydf.format(Calendar.getInstance().getTime());
                    pdfDoc.SetTimeStamp(strTimeStamp);

                    // Global Vars
                    ((MyAppRGIAJ) getApplicationContext()).setpdfDoc(pdfDoc);
                    ((MyAppRGIAJ) getApplicationContext()).setBitmaps(null, myOriginalCapture, myImageView.getPaintedBitmap());

                    // Next Activity
                    Intent nexActivity = new Intent(Paso01_CapturaDigital.this, Paso02_SeleccionCAN.class);
                    // The document, the original capture and the painted image reach the next
                    // screen through the application object, not through the intent.
                    startActivity(nexActivity);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    } // END ON CREATE


    /**
     * Scales width and height on their own, so the aspect ratio is kept only when the targets
     * match it. Note that height comes before width in the parameters. Filtering is off, so the
     * scaled pixels are not smoothed.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int bitmapHeight, int bitmapWidth) {
        int width = image.getWidth();
        int height = image.getHeight();
        float scaleWidth = ((float) bitmapWidth) / width;
        float scaleHeight = ((float) bitmapHeight) / height;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();

        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);
    }

    /**
     * Returns the display's width in pixels at index 0 and its height at index 1. The verify task
     * uses only the width.
     */
    private static int[] getScreenResolution(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        int[] mResolution = new int[2];
        mResolution[0] = metrics.widthPixels;
        mResolution[1] = metrics.heightPixels;
        return mResolution;
    }


    // FACE PROCESSOR STUFF
    private void requestCameraPermission() {

        // Only the camera permission is asked for here.
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When a rationale is due, as after a refusal, the need for the camera is told first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            Toast.makeText(this, getString(R.string.help1_text3), Toast.LENGTH_LONG).show();
        }
        // The result comes back under the request code shared from Paso00_AppMain.
        ActivityCompat.requestPermissions(this, permissions, Paso00_AppMain.RC_HANDLE_CAMERA_PERM);

    }

    private void createCameraSource() {
        Context context = getApplicationContext();
        // All landmarks are requested because acceptance counts them. Tracking is turned off in
        // the detector.
        FaceDetector detector = new FaceDetector.Builder(context).setClassificationType(FaceDetector.ALL_CLASSIFICATIONS).setLandmarkType(FaceDetector.ALL_LANDMARKS).setTrackingEnabled(false).build();
        // The MultiProcessor asks the factory for one GraphicFaceTracker per detected face.
        detector.setProcessor(new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory()).build());
        // A detector that isn't ready yet is only logged, and the camera source is still built
        // with it.
        if (!detector.isOperational()) {
            Log.w(getClass().getName(), "Face detector dependencies are not yet available.");
        }

        // Uses the front camera with a requested 640x480 preview at 30 fps, and feeds every frame
        // to the detector.
        mCameraSource = new CameraSource.Builder(context, detector).setRequestedPreviewSize(640, 480).setFacing(CameraSource.CAMERA_FACING_FRONT).setRequestedFps(30.0f).build();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Every resume restarts the preview and starts another GPS task; onPause stops it.
        startCameraSource();
        // Start GPS Location.
        gpsTask = new MyTaskGPSLocation();
        // Uses the thread pool so it can run beside the verify task instead of waiting for it on
        // the serial executor.
        gpsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the preview is stopped, and the camera source is kept for the next onResume. It is
        // released in onDestroy or after a capture.
        mPreview.stop();
        // A GPS task still waiting for a position ends; the next resume starts another.
        gpsTask.cancel(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After a capture mCameraSource is already released and null, so this check skips a second
        // release.
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // A missing or outdated Play services shows the fix dialog, but the preview start below is
        // still tried.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, Paso00_AppMain.RC_HANDLE_GMS);
            dlg.show();
        }

        // A failed start releases and clears the source, so the next picture press rebuilds it.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Keeps a single FaceGraphic for its face. It adds that graphic on each update and removes it
     * when the face is missing or tracking ends.
     */
    private class GraphicFaceTracker extends Tracker<Face> {
        private GraphicOverlay mOverlay;
        private FaceGraphic mFaceGraphic;

        GraphicFaceTracker(GraphicOverlay overlay) {
            mOverlay = overlay;
            mFaceGraphic = new FaceGraphic(overlay);
        }

        @Override
        public void onNewItem(int id, Face item) {
            mFaceGraphic.setId(id);
        }

        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            // Re-adding on every update brings the graphic back after onMissing has removed it.
            mOverlay.add(mFaceGraphic);
            mFaceGraphic.updateFace(face);
            // This shared field is the only link between live detection and the later landmark
            // check on the captured photo.
            myFinalFace = face;
        }

        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            mOverlay.remove(mFaceGraphic);
        }

        @Override
        public void onDone() {
            mOverlay.remove(mFaceGraphic);
        }
    }

    /**
     * Hands every new tracker the activity's overlay, so all face graphics draw on the same view.
     */
    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {

        @Override
        public Tracker<Face> create(Face face) {
            return new GraphicFaceTracker(mGraphicOverlay);
        }
    }

    /**
     * Marks every landmark with a 5 px circle at its position times sc. The colour follows the
     * same count of 8 that the verify task uses for acceptance: red below 8, green from 8 up.
     */
    private void drawFaceLandmarks(Face face, Canvas canvas, double sc) {
        int i = face.getLandmarks().size();
        Paint mcolor = new Paint();
        if (i < 8) {
            mcolor.setColor(Color.RED);
        } else {
            mcolor.setColor(Color.GREEN);
        }
        mcolor.setStyle(Paint.Style.STROKE);
        mcolor.setStrokeWidth(2);
        for (Landmark land : face.getLandmarks()) {
            // Positions are in the detector's frame coordinates, so sc maps them onto the
            // displayed bitmap. For example, x = 100 with sc = 1.5 is drawn at 150.
            int iX = (int) ((land.getPosition().x) * sc);
            int iY = (int) ((land.getPosition().y) * sc);
            canvas.drawCircle(iX, iY, 5f, mcolor);
        }
    }


    /**
     * Runs the checks in order: eyes on bmpSelfieImg, contour on the painted result, then landmark
     * drawing and counting. Each stage posts its image so the user sees the progress.
     */
    public class MyTaskVerifyImage extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            // An indeterminate, non-cancelable dialog keeps the user from acting until
            // onPostExecute dismisses it.
            progressBar.setIndeterminate(true);
            progressBar.setCancelable(false);
            progressBar.setTitle("DNIe RGIAJ");
            progressBar.setMessage("Comprobando imagen...");
            textoProcessDlg = "Comprobando imagen...";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBar.setMessage(textoProcessDlg);
            progressBar.show();
        }

        @SuppressLint("Range")
        @Override
        protected Void doInBackground(Void... params) {

            try {

                // Reset at the start, so a failed or interrupted run can't leave an earlier
                // success in place.
                bMatchOK = false;
                strError = "";

                textoProcessDlg = "Comprobando imagen...";
                // Dialog changes are posted because this code runs on a background thread. The
                // short sleep gives the UI thread a chance to draw the new text.
                myHandler.post(updateStatus);
                Thread.sleep(100);

                // Detect the eyes on the selfie
                FaceDetection myFaceDetection = new FaceDetection(myImageView, bmpSelfieImg);
                myTemporalImg = myFaceDetection.setFaceEyes();

                // Update Image
                if (myTemporalImg == null) {
                    // The image is posted even on failure, so the view shows what the stage left
                    // behind before the exception ends the task.
                    myHandler.post(updateBitmap);
                    // The catch below replaces this message with a string resource, so this text
                    // never reaches the user.
                    throw new Exception("No se ha capturado una imagen v\u00c3\u00a1lida. Int\u00c3\u00a9ntelo de nuevo.");
                } else {
                    myHandler.post(updateBitmap);
                }

                textoProcessDlg = "Verificando estructura...";
                myHandler.post(updateStatus);
                Thread.sleep(100);

                // myPaintedSelfie is written only by the posted updateBitmap, so that runnable
                // must run on the UI thread before this read.
                myFaceDetection = new FaceDetection(myImageView, myPaintedSelfie);
                myTemporalImg = myFaceDetection.setFaceContour();
                if (myTemporalImg == null) {
                    myHandler.post(updateBitmap);
                    throw new Exception("No se ha capturado una imagen v\u00c3\u00a1lida. Int\u00c3\u00a9ntelo de nuevo.");
                } else {
                    myHandler.post(updateBitmap);
                }


                // Dibujo de puntos
                Thread.sleep(100);

                // Resolución de la pantalla
                int[] resolution = getScreenResolution(myContext);

                // Factor de escala
                double sc = (double) resolution[0] / 720;

                // Ajuste de escala global
                double globalAdjust = 2.0;
                // From the screen width, 1440 px gives sc = 2.0, which is raised to 2.2 for an
                // upright photo, and 1080 px gives 1.5, which is left as is.
                if ((sc >= globalAdjust) && (!bRotated)) {
                    sc += 0.2;
                }

                // Escala para la imagen rotada
                if (bRotated) {
                    // A rotated photo uses the image height over 640 instead. For example, a 1600
                    // px tall image gives 2.5, and the screen-width value is ignored.
                    sc = (double) myTemporalImg.getHeight() / 640;
                }

                // Canvas Drawing Items
                Canvas mCanvas = new Canvas(myTemporalImg);
                // Draws straight into myTemporalImg. If no face was ever tracked, myFinalFace is
                // null, and the exception lands in the catch with bMatchOK false.
                drawFaceLandmarks(myFinalFace, mCanvas, sc);
                myHandler.post(updateBitmap);

                // Umbral de aceptación
                if (myFinalFace.getLandmarks().size() >= 8) {
                    // At least 8 landmarks counts as a good capture, and this is the same count
                    // that turns the circles green.
                    bMatchOK = true;
                } else {
                    bMatchOK = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                bMatchOK = false;
                // Every failure, including a missing face or an interrupted sleep, ends with the
                // same bad-capture message that updateResult shows.
                strError = getString(R.string.result_nok_badcapture);
            }
            // onPostExecute runs on the UI thread after this returns. It posts updateResult and
            // closes the dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {

            // Display Result
            myHandler.post(updateResult);

            // Cancel Dialog
            progressBar.dismiss();

            // Refresh the view
            myImageView.invalidate();

        }
    }

    /**
     * One new instance is created on each onResume and cancelled in onPause. Its result is only a
     * position wait, and nothing is handed back to the activity beyond bMatchOK in onPostExecute.
     */
    public class MyTaskGPSLocation extends AsyncTask<Void, Integer, Void> {

        private GPSUtils gpsOps;
        /**
         * Stays -1 until ObtenerCoordenadas returns a status.
         */
        private int iStatusGPS = -1;

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // Initalize GPS if needed
                gpsOps = new GPSUtils(Paso01_CapturaDigital.this, getApplicationContext());
                // GPSUtils gets the activity as well as the application context, and its status
                // decides whether to ask for GPS before polling.
                iStatusGPS = gpsOps.ObtenerCoordenadas();
                // 1: GPS is disabled, ask the user to enable it
                if (iStatusGPS == GPSUtils.GPSRETURN_ERR_NOGPS_ENABLED) {
                    // The task ends here without polling. The user's choice in the dialog either
                    // opens settings or leaves the screen.
                    myHandler.post(askForEnablingGPS);
                    return null;
                }

                // Config Variables
                boolean bGPSAvailable = false;
                // Clears strError from this thread too, so a message set by the verify task can be
                // wiped if both tasks run at once.
                strError = "";

                // Get Google Map URL
                Location location = null;
                // This polls every 100 ms and leaves the loop once getLocation returns a location,
                // or when onPause cancels the task, which interrupts the sleep.
                while (!bGPSAvailable) {
                    location = gpsOps.getLocation();
                    if (location == null) {
                        Thread.sleep(100);
                    } else {
                        bGPSAvailable = true;
                    }
                }
                // Reached only after the loop has stored a non-null location. An interrupted sleep
                // jumps to the catch instead.
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // Both placeholders appear twice, for the map centre and for the marker, and each
                // replace call fills in every occurrence.
                String myMapURL = "https://maps.googleapis.com/maps/api/staticmap?center=VAR_LATITUDE,VAR_LONGITUDE&zoom=16&size=600x300&markers=color:red%7CVAR_LATITUDE,VAR_LONGITUDE"
                        .replace("VAR_LATITUDE", Double.toString(latitude)).replace("VAR_LONGITUDE", Double.toString(longitude));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // gpsFinished is false unless something sets it, and in that case the end of this task
            // clears bMatchOK. The convert button changes only when updateResult runs.
            if (!gpsFinished) {
                bMatchOK = false;

            }
        }
    }

}

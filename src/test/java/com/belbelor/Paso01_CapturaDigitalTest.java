package com.belbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** J7: the selfie screen, opened from the contact form, with the camera scene in filesDir/camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCityGeocoder.class)
public class Paso01_CapturaDigitalTest {

	/** A face box with eyes, nose, mouth and cheeks: 8 landmarks, in the pixels of a 480x640 picture. */
	static final String FACE = "120 140 240 320 LEFT_EYE:190,250 RIGHT_EYE:290,250 NOSE_BASE:240,320 LEFT_MOUTH:200,380"
			+ " RIGHT_MOUTH:280,380 BOTTOM_MOUTH:240,400 LEFT_CHEEK:160,330 RIGHT_CHEEK:320,330";

	/**
	 * Gives the screen a handler whose posts from a background thread return once the UI thread (the
	 * main looper, which the test runs meanwhile) has run them: the UI thread keeps up, as on a phone,
	 * with the 100 ms pauses after which the face check reads what its posts set, where Robolectric's
	 * first dialog can take longer than that.
	 */
	static void uiThreadKeepsUp(Paso01_CapturaDigital screen) {
		Map<Message, CountDownLatch> waiting = Collections.synchronizedMap(new IdentityHashMap<>());
		ReflectionHelpers.setField(screen, "myHandler", new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				if (Looper.myLooper() == getLooper())
					return super.sendMessageAtTime(msg, uptimeMillis);
				CountDownLatch ran = new CountDownLatch(1);
				waiting.put(msg, ran);
				boolean sent = super.sendMessageAtTime(msg, uptimeMillis);
				try {
					ran.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sent;
			}

			@Override
			public void dispatchMessage(Message msg) {
				CountDownLatch ran = waiting.remove(msg);
				try {
					super.dispatchMessage(msg);
				} finally {
					if (ran != null)
						ran.countDown();
				}
			}
		});
	}

	final ExecutorService threads = Executors.newCachedThreadPool();
	final AtomicInteger running = new AtomicInteger();
	final Executor background = task -> {
		running.incrementAndGet();
		threads.execute(() -> {
			try {
				task.run();
			} finally {
				running.decrementAndGet();
			}
		});
	};
	MyAppRGIAJ app;
	LocationManager locationManager;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(background);
		app = (MyAppRGIAJ) RuntimeEnvironment.getApplication();
		ShadowCityGeocoder.city = "Madrid";
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The camera's picture (width x height) and, when faces is not null, its face description. */
	void scene(int width, int height, String faces) throws Exception {
		File dir = new File(app.getFilesDir(), "camera");
		dir.mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "picture.jpg"));
		File description = new File(dir, "picture.faces");
		if (faces == null) description.delete();
		else Files.write(description.toPath(), faces.getBytes());
	}

	/** The contact form filled in and continued: the selfie screen as it opens it. */
	Paso01_CapturaDigital openFromContactForm() {
		Activity form = Robolectric.buildActivity(Paso00_DatosContacto.class, new Intent(app, Paso00_DatosContacto.class)).setup().get();
		((EditText) form.findViewById(R.id.AUTORIZ_data_tab_02)).setText("612345678");
		((EditText) form.findViewById(R.id.AUTORIZ_data_tab_03)).setText("ana@example.org");
		form.findViewById(R.id.Btn_CONT).performClick();
		Intent next = shadowOf(form).getNextStartedActivity();
		assertEquals(Paso01_CapturaDigital.class.getName(), next.getComponent().getClassName());
		Paso01_CapturaDigital screen = Robolectric.buildActivity(Paso01_CapturaDigital.class, next).setup().get();
		uiThreadKeepsUp(screen);
		afterBackgroundWork();
		return screen;
	}

	/** Presses "picture" and waits for the face check. */
	void takePicture(Activity screen) {
		screen.findViewById(R.id.picture).performClick();
		afterBackgroundWork();
	}

	/** The UI thread runs while the background work goes on, as the start command lets it. */
	void afterBackgroundWork() {
		await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return running.get() == 0;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void selfieWithFaceAndCityOpensTheCanList() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.4168);
		here.setLongitude(-3.7038);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(here);
		scene(480, 640, FACE);

		Paso01_CapturaDigital screen = openFromContactForm();
		assertFalse(screen.findViewById(R.id.Scan_CONVERT).isEnabled());
		takePicture(screen);
		await(() -> app.getCity().length() > 0);

		assertTrue(screen.findViewById(R.id.Scan_CONVERT).isEnabled());
		assertEquals(1f, screen.findViewById(R.id.Scan_CONVERT).getAlpha(), 0.001f);
		assertNull(ShadowToast.getLatestToast());
		assertEquals("Madrid", app.getCity());
		assertEquals(40.4168, app.getLocation().getLatitude(), 1e-6);

		screen.findViewById(R.id.Scan_CONVERT).performClick();
		assertEquals(Paso02_SeleccionCAN.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		Bitmap selfie = app.getpdfDoc().getBitmapSelfie();
		assertEquals(225, selfie.getWidth());
		assertEquals(300, selfie.getHeight());
		assertEquals(640, app.getBitmap(MyAppRGIAJ.BMP_CAPTURE).getHeight());
	}

	@Test
	public void faceCheckNeedsAFaceWithEightLandmarksAndTurnsSidewaysPictures() throws Exception {
		// No face (and GPS off): the bad-capture message, convert stays off; the GPS dialog opens the settings.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		scene(480, 640, null);
		Paso01_CapturaDigital screen = openFromContactForm();
		AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.gps_disabled), shadowOf(gps).getMessage().toString());
		gps.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		takePicture(screen);
		assertFalse(screen.findViewById(R.id.Scan_CONVERT).isEnabled());
		assertEquals(app.getString(R.string.result_nok_badcapture), ShadowToast.getTextOfLatestToast());

		// Eyes and contour but 7 landmarks: no message, convert stays off.
		ShadowToast.reset();
		scene(480, 640, FACE.substring(0, FACE.lastIndexOf(' ')));
		screen = openFromContactForm();
		takePicture(screen);
		assertFalse(screen.findViewById(R.id.Scan_CONVERT).isEnabled());
		assertNull(ShadowToast.getLatestToast());

		// A sideways (landscape) picture is turned upright; its face, described as stored, passes.
		scene(640, 480, "140 120 320 240 LEFT_EYE:250,290 RIGHT_EYE:250,190 NOSE_BASE:320,240 LEFT_MOUTH:380,280"
				+ " RIGHT_MOUTH:380,200 BOTTOM_MOUTH:400,240 LEFT_CHEEK:330,320 RIGHT_CHEEK:330,160");
		screen = openFromContactForm();
		takePicture(screen);
		assertTrue(screen.findViewById(R.id.Scan_CONVERT).isEnabled());
		screen.findViewById(R.id.Scan_CONVERT).performClick();
		Bitmap capture = app.getBitmap(MyAppRGIAJ.BMP_CAPTURE);
		assertEquals(480, capture.getWidth());
		assertEquals(640, capture.getHeight());
	}

	@Test
	public void aRefusedCameraIsAskedAgainAndLeavingEndsTheWaitForAPosition() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		ActivityController<Paso01_CapturaDigital> screen = Robolectric.buildActivity(Paso01_CapturaDigital.class).setup();
		assertEquals(Manifest.permission.CAMERA, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
		// GPS on without a position yet: the screen's wait for one ends when it is left
		screen.pause();
		afterBackgroundWork();
	}
}

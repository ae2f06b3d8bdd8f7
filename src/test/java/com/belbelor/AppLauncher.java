package com.belbelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.gob.softcard.SoftCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The start command (README): boots Robolectric with the app's manifest, grants the permissions
 * the manifest asks for, starts the launcher activity the manifest names and follows the screens
 * it opens, returning results to the screen below when one finishes. The system property
 * start.steps then acts as a person would, steps separated by ';':
 * <ul>
 * <li>click:NAME clicks the view with that id name, or else the one showing that text (or hint),
 * in the dialog on top or else the screen; in a row of a list, it taps that row;</li>
 * <li>longclick:NAME long-presses it, as click: finds it;</li>
 * <li>type:NAME=TEXT types the text into the field with that id name;</li>
 * <li>card:FILE holds the software ID card of that description (stubs/cards) to the phone;</li>
 * <li>back presses back (or returns from an app outside this one, such as the mail chooser or the PDF viewer);
 * wait:MS lets the app work that many milliseconds.</li>
 * </ul>
 * At the end the top screen (and its dialog) is written to the PNG named by start.screen and its
 * texts are printed, with each toast shown on the way. start.extras adds extras to the launch
 * intent, as key=value pairs separated by ';'; start.activity starts that activity class instead of
 * the launcher; start.location (LAT,LON,CITY) turns the phone's GPS on at that position, in that
 * city. Each intent handed to an app outside this one is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = { ShadowCardIsoDep.class, ShadowCityGeocoder.class })
public class AppLauncher {

	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private CharSequence lastToast;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(AppLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (!System.getProperty("start.activity", "").isEmpty()) intent = new Intent().setClassName(context, System.getProperty("start.activity"));
		ShadowCardIsoDep.nfc(true);
		for (String pair : System.getProperty("start.extras", "").split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) intent.putExtra(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		String[] position = System.getProperty("start.location", "").split(",", 3);
		if (position.length == 3) {
			LocationManager gps = context.getSystemService(LocationManager.class);
			shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(Double.parseDouble(position[0].trim()));
			here.setLongitude(Double.parseDouble(position[1].trim()));
			here.setTime(System.currentTimeMillis());
			shadowOf(gps).simulateLocation(here);
			ShadowCityGeocoder.city = position[2].trim();
		}
		open(intent);
		settle(1000);
		for (String step : System.getProperty("start.steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			System.out.println("step: " + step);
			String arg = step.substring(step.indexOf(':') + 1);
			if (step.startsWith("click:") || step.startsWith("longclick:")) {
				click(find(arg), step.startsWith("long"));
			} else if (step.startsWith("type:")) {
				((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
			} else if (step.startsWith("card:")) {
				ShadowCardIsoDep.present(new SoftCard(new File(arg)));
			} else if (step.equals("back")) {
				// Back from an app outside this one that has not answered (the mail chooser, the PDF viewer) returns to the screen that opened it
				ShadowActivity.IntentForResult outside = nextRequest(top());
				if (outside != null && outside.intent.getComponent() == null) shadowOf(top()).receiveResult(outside.intent, Activity.RESULT_CANCELED, null);
				else top().onBackPressed();
			} else if (step.startsWith("wait:")) {
				settle(Long.parseLong(arg));
			} else {
				throw new IllegalArgumentException("unknown step " + step);
			}
			settle(1000);
		}
		Dialog dialog = dialog();
		View root = top().getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null) {
			View dialogRoot = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
			dialogRoot.draw(canvas);
		}
		String png = System.getProperty("start.screen", "screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png);
		printTexts(root);
		if (dialog != null) {
			System.out.println("dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	private Activity top() {
		return screens.peek().get();
	}

	private void open(Intent intent) throws Exception {
		System.out.println("screen: " + intent.getComponent().getClassName());
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!screens.isEmpty()) screens.peek().pause();
		screens.push(Robolectric.buildActivity(screen, intent).setup());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for a while, so background work ends and its screens open or close. */
	private void settle(long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() != lastToast) {
				lastToast = ShadowToast.getTextOfLatestToast();
				System.out.println("toast: " + lastToast);
			}
			ShadowActivity shadow = shadowOf(top());
			Intent next = shadow.getNextStartedActivity();
			// A permission request or a chooser names no screen of the app
			if (next != null && next.getComponent() != null) {
				open(next);
			} else if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				printOutside("to another app", next);
			} else if (top().isFinishing() && screens.size() > 1) {
				ActivityController<? extends Activity> done = screens.pop();
				Activity below = top();
				ShadowActivity.IntentForResult request = nextRequest(below);
				done.pause().stop().destroy();
				if (request != null) shadowOf(below).receiveResult(request.intent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				screens.peek().resume();
				System.out.println("back to: " + below.getClass().getName());
			}
		}
	}

	/** The next request of the screen for another's result; a permission request is none, as nothing answers it here. */
	private static ShadowActivity.IntentForResult nextRequest(Activity screen) {
		ShadowActivity.IntentForResult request;
		do request = shadowOf(screen).getNextStartedActivityForResult();
		while (request != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
		return request;
	}

	/**
	 * Prints an intent handed to an app outside this one; for a chooser, also the intent it offers.
	 * The file it opens (a viewer's) is copied into target/, as that app shows it.
	 */
	private static void printOutside(String title, Intent intent) throws Exception {
		System.out.println(title + ": action " + intent.getAction() + ", data " + intent.getData() + ", type " + intent.getType());
		if (intent.getData() != null) {
			File copy = new File("target", intent.getData().getLastPathSegment());
			try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(intent.getData())) {
				Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			System.out.println("  opened, copied to " + copy);
		}
		if (intent.hasExtra(Intent.EXTRA_EMAIL)) System.out.println("  to: " + String.join(", ", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		if (intent.hasExtra(Intent.EXTRA_SUBJECT)) System.out.println("  subject: " + intent.getStringExtra(Intent.EXTRA_SUBJECT));
		if (intent.hasExtra(Intent.EXTRA_STREAM)) System.out.println("  attached: " + intent.getExtras().get(Intent.EXTRA_STREAM));
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (inner != null) printOutside("  chooser offers", inner);
	}

	/** Clicks (or long-presses) the view, or the one around it that takes it; in a row of a list, that row. */
	private static void click(View view, boolean longPress) {
		while (!(longPress ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View) {
			if (view.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				long id = list.getItemIdAtPosition(position);
				if (!longPress) list.performItemClick(view, position, id);
				else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, view, position, id);
				return;
			}
			view = (View) view.getParent();
		}
		if (longPress) view.performLongClick();
		else view.performClick();
	}

	/** The dialog showing over the top screen, if any. */
	private Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Context context = dialogs.get(i).getContext();
			while (context instanceof ContextWrapper && context != top()) context = ((ContextWrapper) context).getBaseContext();
			if (dialogs.get(i).isShowing() && context == top()) return dialogs.get(i);
		}
		return null;
	}

	private View find(String name) {
		Dialog dialog = dialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
		int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
		View view = id != 0 ? root.findViewById(id) : null;
		if (view == null) view = findText(root, name);
		if (view == null) throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getName());
		return view;
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && (((TextView) view).getText().toString().equalsIgnoreCase(text)
				|| String.valueOf(((TextView) view).getHint()).equalsIgnoreCase(text))) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + (view.isEnabled() ? "" : ", disabled")
					+ (view.getAlpha() < 1f ? ", dimmed" : "") + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}

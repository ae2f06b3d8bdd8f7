package com.belbelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import es.gob.softcard.SoftCard;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): boots Robolectric with the app's manifest, starts the launcher
 * activity the manifest names, follows the screens it opens, writes the last one to the PNG named
 * by the system property start.screen and prints the texts on it. The property start.extras adds
 * extras to the launch intent, as key=value pairs separated by ';'. The property start.activity
 * starts that activity class instead of the launcher; start.card names a software ID card
 * description (stubs/cards): the person types its CAN where the CAN dialog asks for one, and holds
 * the card to the phone when a screen waits for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = ShadowCardIsoDep.class)
public class AppLauncher {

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
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (!System.getProperty("start.activity", "").isEmpty()) intent = new Intent().setClassName(context, System.getProperty("start.activity"));
		String cardFile = System.getProperty("start.card", "");
		SoftCard card = cardFile.isEmpty() ? null : new SoftCard(new File(cardFile));
		ShadowCardIsoDep.nfc(true);
		String extras = System.getProperty("start.extras", "");
		for (String pair : extras.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) intent.putExtra(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		Activity activity = null;
		while (true) {
			if (intent != null && intent.getComponent() != null) {
				System.out.println("screen: " + intent.getComponent().getClassName());
				Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(screen, intent).setup().get();
			} else if (card != null && typeCan(card.getCan())) {
				System.out.println("CAN typed: " + card.getCan());
			} else if (card != null && shadowOf(NfcAdapter.getDefaultAdapter(context)).isInReaderMode()) {
				System.out.println("card held to the phone: " + cardFile);
				ShadowCardIsoDep.present(card);
				card = null;
			} else break;
			ShadowCardIsoDep.settle();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		View root = activity.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("start.screen", "screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png);
		printTexts(root);
	}

	/** Types the CAN in the CAN dialog, if one is open, and accepts it. */
	private static boolean typeCan(String can) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.can_editbox);
		if (field == null) return false;
		field.setText(can);
		dialog.findViewById(R.id.butACEPTAR).performClick();
		return true;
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

/*
 * Launches the app as the launcher does and checks the main menu. It checks the version text and
 * that the request button, button4, is dimmed and disabled until an account name is stored, then
 * opens the contact form. It also checks the permission request on start and that back does not
 * finish the menu. launch is reused by the other tests as their entry point.
 */
package com.belbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1: the main menu as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class Paso00_AppMainTest {

	/**
	 * Resolves the launcher activity from the manifest's launch intent instead of naming a class.
	 * The controller is returned unstarted, so callers can add extras to its intent before setup.
	 */
	static ActivityController<? extends Activity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent);
	}

	@Test
	public void menuDimsRequestUntilAnAccountIsStored() throws Exception {
		ActivityController<? extends Activity> controller = launch().setup();
		Activity main = controller.get();
		assertTrue(main instanceof Paso00_AppMain);
		assertTrue(main.getApplication() instanceof MyAppRGIAJ);
		assertTrue(((TextView) main.findViewById(R.id.versionTextView)).getText().toString().endsWith(BuildConfig.VERSION_NAME));
		assertFalse(main.findViewById(R.id.button4).isEnabled());
		// Disabled shows as alpha 0.25 and enabled as 1.
		assertEquals(0.25f, main.findViewById(R.id.button4).getAlpha(), 0.001f);
		assertNotNull(shadowOf(main).getLastRequestedPermission());

		// The menu reads these keys only when it resumes, which is why the pause and resume
		// follow.
		main.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE).edit()
				.putString(Paso00_AppMain.PREF_ACCOUNT_NAME, "ana@example.org")
				.putString(Paso00_AppMain.PREF_ACCOUNT_USER, "Ana").commit();
		controller.pause().resume();
		assertTrue(main.findViewById(R.id.button4).isEnabled());
		assertEquals(1f, main.findViewById(R.id.button4).getAlpha(), 0.001f);

		main.findViewById(R.id.button4).performClick();
		assertEquals(Paso00_DatosContacto.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Back on the menu leaves it running.
		main.onBackPressed();
		assertFalse(main.isFinishing());
	}
}

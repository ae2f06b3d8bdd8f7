/*
 * Drives the mail account screen through Robolectric, reaching it from the main menu or building
 * it alone. It presses the Google sign-in button and answers the SignInStandInActivity screen that
 * the button starts, feeding that screen's result back to the caller. signIn and prefs are reused
 * by the Gmail test, and signIn must follow the click that starts the sign-in screen, since it
 * consumes that pending start. The assertions check the status labels, the button text, the cover
 * table's visibility, the account keys in "com.sp.main_preferences" and the application's sender
 * address. They do so after signing in, after a cancelled sign-in and after signing out.
 */
package com.belbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J5: the mail account screen, signing in through the stand-in Google sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class Mail01_Config_firebaseTest {

	/**
	 * Answers the sign-in screen the caller started last: types email and name and presses OK, or
	 * Cancel when email is null, then hands its result back to the caller.
	 */
	static void signIn(Activity caller, String email, String name) {
		// Consumes the oldest pending start-for-result recorded on the caller, so a second sign-in
		// in the same test sees the next click's request, not this one.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(SignInStandInActivity.class.getName(), started.intent.getComponent().getClassName());
		// The sign-in screen is built from the exact intent the caller sent, so whatever the
		// caller put on it reaches the screen.
		Activity screen = Robolectric.buildActivity(SignInStandInActivity.class, started.intent).setup().get();
		if (email == null) {
			screen.findViewById(SignInStandInActivity.ID_CANCEL).performClick();
		} else {
			((EditText) screen.findViewById(SignInStandInActivity.ID_EMAIL)).setText(email);
			((EditText) screen.findViewById(SignInStandInActivity.ID_NAME)).setText(name);
			screen.findViewById(SignInStandInActivity.ID_OK).performClick();
		}
		// The result code and intent are read from the screen only after OK or Cancel has finished
		// it and so set them.
		assertTrue(screen.isFinishing());
		// Passing back the original request intent lets the caller's shadow match it to the
		// pending request code and deliver onActivityResult.
		shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Runs whatever the result handling posted to the main looper, so the labels and stored
		// values are final before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The same preference file name the menu test writes to; these tests read the "accountName",
	 * "accountUser" and "accountDest" keys from it.
	 */
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String buttonLabel(Activity activity) {
		// The SignInButton's label is read from its first child, which this cast requires to be a
		// TextView.
		return ((TextView) ((SignInButton) activity.findViewById(R.id.sign_in_button)).getChildAt(0)).getText().toString();
	}

	@Test
	public void signInFromTheMenuEnablesTheRequestButton() throws Exception {
		// Starting from the launcher's menu shows button4 disabled while no account is stored,
		// which the end of this test turns around.
		ActivityController<? extends Activity> menuController = Paso00_AppMainTest.launch().setup();
		Activity menu = menuController.get();
		assertFalse(menu.findViewById(R.id.button4).isEnabled());
		menu.findViewById(R.id.button2).performClick();
		// Robolectric only records the start, so the captured intent is rebuilt into a real
		// activity here.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		Activity mail = Robolectric.buildActivity(Mail01_Config_firebase.class, intent).setup().get();
		assertEquals(mail.getString(R.string.signed_out), text(mail, R.id.SEND_data_tab_04));
		assertEquals(mail.getString(R.string.op_session_login), buttonLabel(mail));

		mail.findViewById(R.id.sign_in_button).performClick();
		signIn(mail, "ana.perez@example.org", "Ana Pérez");
		assertEquals("Ana Pérez", text(mail, R.id.SEND_data_tab_01));
		assertEquals("ana.perez@example.org", text(mail, R.id.SEND_data_tab_02));
		assertEquals(mail.getString(R.string.signed_in), text(mail, R.id.SEND_data_tab_04));
		assertEquals(mail.getString(R.string.op_session_logout), buttonLabel(mail));
		// Once signed in, the cover table TABLA_mailcortina is GONE; after sign-out the other test
		// expects it VISIBLE again.
		assertEquals(View.GONE, mail.findViewById(R.id.TABLA_mailcortina).getVisibility());
		assertEquals("ana.perez@example.org", prefs(mail).getString("accountName", null));
		assertEquals("Ana Pérez", prefs(mail).getString("accountUser", null));
		assertEquals("ana.perez@example.org", ((MyAppRGIAJ) mail.getApplication()).getEmailFrom());

		((EditText) mail.findViewById(R.id.SEND_data_tab_03)).setText("registro@example.org");
		// Leaving with back both finishes the screen and stores the address typed into
		// SEND_data_tab_03 under "accountDest".
		mail.findViewById(R.id.Btn_BACK).performClick();
		assertTrue(mail.isFinishing());
		assertEquals("registro@example.org", prefs(mail).getString("accountDest", null));

		// Pausing and resuming the menu makes it read the stored account again, which is what
		// enables button4.
		menuController.pause().resume();
		assertTrue(menu.findViewById(R.id.button4).isEnabled());
	}

	@Test
	public void cancelledSignInAndSignOutLeaveNoStoredAccount() {
		// Built directly, without the menu, since only the screen's own sign-in state is checked.
		Activity mail = Robolectric.buildActivity(Mail01_Config_firebase.class).setup().get();
		mail.findViewById(R.id.sign_in_button).performClick();
		// A null email makes signIn press Cancel; startsWith lets the toast carry text after the
		// failure message.
		signIn(mail, null, null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(mail.getString(R.string.result_nok_authenticationfailed)));
		assertEquals(mail.getString(R.string.signed_out), text(mail, R.id.SEND_data_tab_04));
		assertNull(prefs(mail).getString("accountName", null));

		mail.findViewById(R.id.sign_in_button).performClick();
		signIn(mail, "ana.perez@example.org", "Ana Pérez");
		assertEquals("ana.perez@example.org", prefs(mail).getString("accountName", null));

		// The same button signs out while signed in; idling lets the sign-out work posted to the
		// main looper complete before the checks.
		mail.findViewById(R.id.sign_in_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mail.getString(R.string.signed_out), text(mail, R.id.SEND_data_tab_04));
		assertEquals(mail.getString(R.string.signed_nouser), text(mail, R.id.SEND_data_tab_01));
		assertEquals(mail.getString(R.string.op_session_login), buttonLabel(mail));
		assertEquals(View.VISIBLE, mail.findViewById(R.id.TABLA_mailcortina).getVisibility());
		// Both keys come back null with a null default, so signing out removes them rather than
		// storing empty text.
		assertNull(prefs(mail).getString("accountName", null));
		assertNull(prefs(mail).getString("accountUser", null));
		assertNull(FirebaseAuth.getInstance().getCurrentUser());
		assertNull(GoogleSignIn.getLastSignedInAccount(mail));
		assertNull(((MyAppRGIAJ) mail.getApplication()).getEmailFrom());
	}
}

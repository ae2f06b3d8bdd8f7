/*
 * Exercises the contact form reached from the menu's button4. Valid mobile, landline and email
 * values are stored on MyAppRGIAJ along with the chosen document type, and the capture screen
 * opens. Each bad field shows its own toast and opens nothing. openForm grants the required
 * permissions and stores an account name before launching, so button4 is enabled and the email
 * field starts filled with that name.
 */
package com.belbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J6: the contact form, reached from the main menu's request button. */
@RunWith(RobolectricTestRunner.class)
public class Paso00_DatosContactoTest {

	private static Activity openForm() throws Exception {
		// Permissions and a stored account name are set before the menu launches, so that button4
		// can be pressed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Paso00_AppMain.PERMISSIONS_REQUIRED);
		RuntimeEnvironment.getApplication().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE).edit()
				.putString(Paso00_AppMain.PREF_ACCOUNT_NAME, "ana@example.org").commit();
		Activity main = Paso00_AppMainTest.launch().setup().get();
		main.findViewById(R.id.button4).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Paso00_DatosContacto.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(Paso00_DatosContacto.class, next).setup().get();
	}

	private static String submit(Activity form, String mobile, String landline, String email) {
		((EditText) form.findViewById(R.id.AUTORIZ_data_tab_02)).setText(mobile);
		((EditText) form.findViewById(R.id.AUTORIZ_data_tab_01)).setText(landline);
		((EditText) form.findViewById(R.id.AUTORIZ_data_tab_03)).setText(email);
		// Resetting first means a null result means this submit showed no toast, not that an
		// earlier toast is being read.
		ShadowToast.reset();
		form.findViewById(R.id.Btn_CONT).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void validDataIsStoredAndOpensTheCapture() throws Exception {
		Activity form = openForm();
		assertEquals("ana@example.org", ((EditText) form.findViewById(R.id.AUTORIZ_data_tab_03)).getText().toString());
		((RadioButton) form.findViewById(R.id.docType_03)).setChecked(true);
		form.findViewById(R.id.docTypeCheck).performClick();
		// No toast means the data was accepted; an empty landline counts as valid.
		assertNull(submit(form, "612345678", "", "ana@example.org"));
		MyAppRGIAJ app = (MyAppRGIAJ) form.getApplication();
		assertEquals("612345678", app.getContactData(MyAppRGIAJ.STR_MOVIL));
		assertEquals("", app.getContactData(MyAppRGIAJ.STR_FIJO));
		assertEquals("ana@example.org", app.getContactData(MyAppRGIAJ.STR_EMAIL));
		assertEquals(MyAppRGIAJ.DOC_BAJA, app.getDocumentType());
		assertFalse(app.getNotificaciones());
		assertEquals(Paso01_CapturaDigital.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachBadFieldIsRejectedWithItsMessage() throws Exception {
		Activity form = openForm();
		// Each row holds mobile, landline, email and the expected toast, and differs from valid
		// input in one field. The rows give an 8-digit mobile, an 8-digit landline, a mobile
		// starting with 8, and an email with no dot after the at sign.
		String[][] rejected = {
				{"61234567", "", "ana@example.org", form.getString(R.string.result_nok_contactmovilinvalido)},
				{"612345678", "91234567", "ana@example.org", form.getString(R.string.str_dataentry_fijoinvalid)},
				{"812345678", "", "ana@example.org", form.getString(R.string.result_nok_contactmovil67)},
				{"712345678", "", "ana@example", form.getString(R.string.result_nok_contactmailinvalido)}};
		for (String[] c : rejected) {
			assertEquals(c[3], submit(form, c[0], c[1], c[2]));
			// A rejected submit starts no screen.
			assertNull(shadowOf(form).getNextStartedActivity());
		}
	}
}

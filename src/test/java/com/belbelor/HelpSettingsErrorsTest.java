/*
 * Checks the help pager, the settings screen and the error screens under Robolectric. The
 * navigation tests start at the main screen built by Paso00_AppMainTest.launch, click a button,
 * take the intent it started with nextScreen, and build the next activity from it. The error
 * screens are built directly from intents carrying the extras their callers put.
 */
package com.belbelor;

import static com.belbelor.NotificationsTest.nextScreen;
import static com.belbelor.NotificationsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J4 (help pager, "more info" web page), J14 (sign-PDF setting) and J15 (error screens). */
@RunWith(RobolectricTestRunner.class)
public class HelpSettingsErrorsTest {

	@Test
	public void helpPagesThroughBothPagesAndMoreInfoOpensTheWebPage() throws Exception {
		// The main screen's help button opens the help activity.
		Activity main = Paso00_AppMainTest.launch().setup().get();
		main.findViewById(R.id.button1).performClick();
		Activity help = Robolectric.buildActivity(HelpFragment_Activity.class, nextScreen(main)).setup().get();
		// Runs pending main-looper work so the pager's first page is laid out before its text is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = help.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(help.getString(R.string.help1_title), text(help, R.id.help_TEXT_10));

		help.findViewById(R.id.buttonMasInfo).performClick();
		// "More info" must start ActivityWebView.
		Intent toWeb = nextScreen(help);
		assertEquals(ActivityWebView.class.getName(), toWeb.getComponent().getClassName());
		Activity web = Robolectric.buildActivity(ActivityWebView.class, toWeb).setup().get();
		// The web view must load the app's RGIAJ address.
		assertEquals(Paso00_AppMain.URL_RGIAJ, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		pager.setCurrentItem(1);
		// Lets the page change settle before reading the second page's title.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(help.getString(R.string.help2_title), text(help, R.id.help_TEXT_00));
		help.findViewById(R.id.butVolver).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void settingsToggleTheSignPdfSettingTheCardStepsRead() throws Exception {
		Activity main = Paso00_AppMainTest.launch().setup().get();
		// This button opens the settings screen.
		main.findViewById(R.id.button6).performClick();
		Intent toSettings = nextScreen(main);
		Activity settings = Robolectric.buildActivity(ActivityConfiguration.class, toSettings).setup().get();
		CheckBox box = settings.findViewById(R.id.checkBoxFirma);
		// Signing the PDF is on by default.
		assertTrue(box.isChecked());
		box.performClick();
		// Paso03_OperacionesDNIe30 and Paso04_CapturaDigitalResult read this key of this file.
		assertFalse(settings.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE).getBoolean("juego_setting_signpdf", true));
		// A new screen built from the same intent must read the saved value back, not the default.
		Activity again = Robolectric.buildActivity(ActivityConfiguration.class, toSettings).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.checkBoxFirma)).isChecked());
		again.findViewById(R.id.Btn_BACK).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void errorScreensShowTheExtrasTheirStartersPut() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// Only the ERROR_MSG extra decides the text shown.
		Activity error = Robolectric.buildActivity(ActivityDataError.class,
				new Intent(context, ActivityDataError.class).putExtra("ERROR_MSG", context.getString(R.string.result_nok_nopdfreader))).setup().get();
		assertEquals(context.getString(R.string.result_nok_nopdfreader), text(error, R.id.resultinfo));
		error.findViewById(R.id.Btn_BACK).performClick();
		assertTrue(error.isFinishing());

		// As Paso03_OperacionesDNIe30.netConnDone starts it for a revoked certificate.
		Intent revoked = new Intent(context, ActivityDataErrorExtended.class)
				.putExtra(Paso03_OperacionesDNIe30.ERROR_TEXT, "Certificado revocado")
				.putExtra(Paso03_OperacionesDNIe30.ERROR_REVOKED_DATE, "01/02/2025")
				.putExtra(Paso03_OperacionesDNIe30.ERROR_REVOKED_STATUS, "Revocado")
				.putExtra(Paso03_OperacionesDNIe30.ERROR_REVOKED_REASON, "ANA (12345678Z)");
		// The four extras fill the texts and the revocation fields.
		Activity extended = Robolectric.buildActivity(ActivityDataErrorExtended.class, revoked).setup().get();
		assertEquals("Certificado revocado", text(extended, R.id.CriticalExceptionText2));
		// With no ERROR_TEXT_EXTENDED, resultinfo falls back to the generic failure text.
		assertEquals(context.getString(R.string.result_nok_opfailure), text(extended, R.id.resultinfo));
		assertEquals("Revocado", text(extended, R.id.CriticalExceptionText4));
		assertEquals("01/02/2025", text(extended, R.id.CriticalExceptionText6));
		assertEquals("ANA (12345678Z)", text(extended, R.id.CriticalExceptionText8));

		// Once present, this extra replaces the generic text in resultinfo.
		revoked.putExtra(Paso03_OperacionesDNIe30.ERROR_TEXT_EXTENDED, context.getString(R.string.result_nok_pin_locked));
		extended = Robolectric.buildActivity(ActivityDataErrorExtended.class, revoked).setup().get();
		assertEquals(context.getString(R.string.result_nok_pin_locked), text(extended, R.id.resultinfo));
		extended.findViewById(R.id.Btn_BACK).performClick();
		assertTrue(extended.isFinishing());
	}
}

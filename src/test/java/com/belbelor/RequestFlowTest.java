/*
 * Runs the request steps against a local OCSP responder that answers from a status file and is
 * reached through the ocsp.url system property. Each test builds a software DNIe from
 * stubs/cards/dnie.properties plus extra lines. read prepares the selfie document and contact
 * data, picks a CAN and holds the card to the phone. The responder is started before each test and
 * stopped after it. until pumps the main looper and sleeps until a condition holds. The waiting
 * helpers (dialogWith, started, pin, open) are built on until, so they return only once the app
 * has reached that point.
 */
package com.belbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import es.gob.softcard.SoftCard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ocsp.OcspResponderStandIn;

/** J10, J11 and J12 end to end: the certificate check, the request PDF signed with the card, the result shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class RequestFlowTest {

	/**
	 * A new temporary folder for each test, holding the status file and each card's folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private OcspResponderStandIn responder;
	private File statusList;
	private MyAppRGIAJ app;

	@Before
	public void setUp() throws Exception {
		statusList = tmp.newFile();
		responder = OcspResponderStandIn.start(0, statusList);
		// Set before any read so the certificate check reaches this responder; tearDown clears it
		// so it does not carry over to other tests.
		System.setProperty("ocsp.url", responder.url());
		app = (MyAppRGIAJ) RuntimeEnvironment.getApplication();
		// Every test starts with NFC on, so the reading screen shows its NFC fragment rather than
		// the settings dialog.
		ShadowCardIsoDep.nfc(true);
	}

	@After
	public void tearDown() {
		responder.stop();
		System.clearProperty("ocsp.url");
	}

	/** The software DNIe of stubs/cards/dnie.properties with these lines added (its certificates name the responder). */
	private SoftCard card(String... lines) throws Exception {
		// Each card gets its own folder holding the face picture and a properties file; the extra
		// lines come after the base ones.
		File dir = tmp.newFolder();
		Files.copy(Paths.get("stubs/cards/face.jp2"), dir.toPath().resolve("face.jp2"));
		List<String> description = new ArrayList<>(Files.readAllLines(Paths.get("stubs/cards/dnie.properties")));
		description.addAll(Arrays.asList(lines));
		Files.write(dir.toPath().resolve("card.properties"), description);
		return new SoftCard(new File(dir, "card.properties"));
	}

	/** The responder's answer for the card's authentication certificate (serial NIF digits + 1). */
	private void status(String status) throws Exception {
		// Rewrites the whole file, so only the latest status applies to later checks.
		Files.write(statusList.toPath(), ("123456781=" + status).getBytes());
	}

	/** The selfie screen's document, the CAN picked from the list and the card held to the phone. */
	private Paso03_OperacionesDNIe30 read(SoftCard card) throws Exception {
		// No earlier KeyStore remains, so each read talks to the card again.
		app.setKeyStore(null);
		Docs_Generator doc = new Docs_Generator(app);
		// 225x300 selfie; j11 finds an image of this size on page 1 of the signed PDF.
		doc.SetBitmapSelfie(Bitmap.createBitmap(225, 300, Bitmap.Config.ARGB_8888));
		app.setpdfDoc(doc);
		app.setpdfContactData("ana@example.org", "612345678", "");
		Paso03_OperacionesDNIe30 screen = Paso03_OperacionesDNIe30Test.pick("123456");
		// The card is held to the phone but nothing runs yet; the read goes on while the caller's
		// until loop idles the looper.
		ShadowCardIsoDep.present(card);
		return screen;
	}

	/** Runs the app (main looper and its background threads) until done, at most a minute. */
	static void until(BooleanSupplier done) {
		// The condition is checked before each idle, so a condition already true returns at once.
		// The 20 ms sleeps let background threads make progress, and after 60 s the assertion
		// fails with timed out.
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** The dialog showing the view with this id, once it shows. */
	static Dialog dialogWith(int id) {
		Dialog[] found = new Dialog[1];
		until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(id) != null) found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}

	/** The next screen the activity starts, once it does. */
	static Intent started(Activity from) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so successive calls see successive
		// screens.
		until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Types the PIN into the PIN dialog and accepts; returns the message the dialog showed. */
	static String pin(String pin) {
		Dialog dialog = dialogWith(R.id.password_edit);
		// The message is read before the PIN is typed, so it shows what the dialog said for this
		// attempt.
		String shown = ((TextView) dialog.findViewById(R.id.password_view)).getText().toString();
		((EditText) dialog.findViewById(R.id.password_edit)).setText(pin);
		dialog.findViewById(R.id.butACEPTAR).performClick();
		return shown;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The screen the activity opens next, which must be this one, as it opens it. */
	static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent next = started(from);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void j10_revokedCertificateOpensTheErrorScreenWithDateStatusAndHolder() throws Exception {
		// Revoked on 2025-01-15: the error screen shows the revoked result and status, 15/01/2025,
		// and the holder as name followed by the NIF in brackets.
		status("revoked 2025-01-15");
		Activity error = open(read(card()), ActivityDataErrorExtended.class);
		assertEquals(app.getString(R.string.result_nok_cert_revoked), text(error, R.id.CriticalExceptionText2));
		assertEquals(app.getString(R.string.str_revok_statu_revoked), text(error, R.id.CriticalExceptionText4));
		assertEquals("15/01/2025", text(error, R.id.CriticalExceptionText6));
		assertEquals("GARCIA LOPEZ, JUAN (12345678Z)", text(error, R.id.CriticalExceptionText8));
	}

	@Test
	public void expiredCertificateIsRefusedWhileUnknownStatusOrNoResponderLetTheRequestGoOn() throws Exception {
		status("good");
		// The certificate expired in 2020, so the request is refused even though the responder
		// says good; the date shown is the expiry date, 01/01/2020.
		Activity error = open(read(card("issued=2010-01-01", "expires=2020-01-01")), ActivityDataErrorExtended.class);
		assertEquals(app.getString(R.string.result_nok_cert_expired), text(error, R.id.CriticalExceptionText2));
		assertEquals(app.getString(R.string.str_revok_statu_expired), text(error, R.id.CriticalExceptionText4));
		assertEquals("01/01/2020", text(error, R.id.CriticalExceptionText6));

		SoftCard card = card();
		status("unknown");
		// The first pass gets an unknown status and the second gets no responder at all; both
		// reach the signature's PIN dialog.
		for (int i = 0; i < 2; i++) {
			// The PIN dialog of the signature: the request goes on; cancelling it goes back to the menu.
			Activity screen = read(card);
			dialogWith(R.id.password_edit).findViewById(R.id.butCANCELAR).performClick();
			assertEquals(Paso00_AppMain.class.getName(), started(screen).getComponent().getClassName());
			// Stopped after the first pass, so the second read finds no responder.
			responder.stop();
		}
	}

	@Test
	public void lockedPinStopsTheRequestAndIsNamedBesideARevokedCertificate() throws Exception {
		// tries=0 locks the PIN. With a good status, the reading screen shows
		// result_nok_pin_locked in its connection text.
		SoftCard card = card("tries=0");
		status("good");
		Activity screen = read(card);
		until(() -> screen.findViewById(R.id.sslConnDescription) != null
				&& text(screen, R.id.sslConnDescription).contains(app.getString(R.string.result_nok_pin_locked)));

		status("revoked 2024-06-30");
		// With a revoked status, the error screen names the revocation and also shows the locked
		// PIN in resultinfo.
		Activity error = open(read(card), ActivityDataErrorExtended.class);
		assertEquals(app.getString(R.string.result_nok_cert_revoked), text(error, R.id.CriticalExceptionText2));
		assertEquals(app.getString(R.string.result_nok_pin_locked), text(error, R.id.resultinfo));
		assertEquals("30/06/2024", text(error, R.id.CriticalExceptionText6));

		// Another card, whose PIN is not locked, goes on to its PIN
		status("good");
		read(card());
		dialogWith(R.id.password_edit).findViewById(R.id.butCANCELAR).performClick();
	}

	@Test
	public void j12_requestFromTheContactFormToTheResultScreen() throws Exception {
		status("good");
		// Permissions are granted, and the stub picture and its faces file are placed in
		// files/camera for the selfie screen.
		shadowOf(app).grantPermissions(Paso00_AppMain.PERMISSIONS_REQUIRED);
		File camera = new File(app.getFilesDir(), "camera");
		camera.mkdirs();
		for (String f : new String[] { "picture.jpg", "picture.faces" })
			Files.copy(Paths.get("stubs/camera", f), camera.toPath().resolve(f));
		// The phone's position, which the selfie screen waits for
		LocationManager gps = app.getSystemService(LocationManager.class);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.4168);
		here.setLongitude(-3.7038);
		here.setTime(System.currentTimeMillis());
		shadowOf(gps).simulateLocation(here);

		Activity form = Robolectric.buildActivity(Paso00_DatosContacto.class).setup().get();
		((EditText) form.findViewById(R.id.AUTORIZ_data_tab_02)).setText("612345678");
		((EditText) form.findViewById(R.id.AUTORIZ_data_tab_03)).setText("ana@example.org");
		form.findViewById(R.id.Btn_CONT).performClick();
		Paso01_CapturaDigital selfie = open(form, Paso01_CapturaDigital.class);
		Paso01_CapturaDigitalTest.uiThreadKeepsUp(selfie);
		selfie.findViewById(R.id.picture).performClick();
		// Scan_CONVERT becomes enabled once the selfie work and the position are ready.
		until(() -> selfie.findViewById(R.id.Scan_CONVERT).isEnabled());
		selfie.findViewById(R.id.Scan_CONVERT).performClick();
		Activity cans = open(selfie, Paso02_SeleccionCAN.class);
		cans.findViewById(R.id.BtnCAN_NEW).performClick();
		Dialog canDialog = ShadowDialog.getLatestDialog();
		((EditText) canDialog.findViewById(R.id.can_editbox)).setText("123456");
		canDialog.findViewById(R.id.butACEPTAR).performClick();
		Activity reading = open(cans, Paso03_OperacionesDNIe30.class);
		ShadowCardIsoDep.present(card());
		// After the right PIN, the dialog containing textview2 is accepted to let the request go
		// on.
		pin("1234abcd");
		dialogWith(R.id.textview2).findViewById(R.id.butACEPTAR).performClick();

		Activity result = open(reading, Paso04_CapturaDigitalResult.class);
		Mail01_Config_firebaseTest.signIn(result, "ana@example.org", "Ana");
		assertEquals("JUAN", text(result, R.id.tb_data_01));
		assertEquals("GARCIA LOPEZ", text(result, R.id.tb_data_02));
		assertEquals("ana@example.org", text(result, R.id.tb_data_10));
		// The card's face appears on the result screen 60 pixels wide.
		assertEquals(60, ((BitmapDrawable) ((ImageView) result.findViewById(R.id.imageView1)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void j11_theRequestPdfIsSignedByTheCardAfterAWrongAndARightPin() throws Exception {
		status("good");
		Activity screen = read(card());
		// The first dialog shows the plain title and takes a wrong PIN; the second then shows two
		// retries left and takes the right PIN.
		assertEquals(app.getString(R.string.psswd_dialog_title), pin("0000"));
		assertEquals("Introduzca PIN. Quedan 2 reintentos.", pin("1234abcd"));
		dialogWith(R.id.textview2).findViewById(R.id.butACEPTAR).performClick();
		assertEquals(Paso04_CapturaDigitalResult.class.getName(), started(screen).getComponent().getClassName());

		// The signed PDF is written as a new file ending in _sig.pdf, and the document now points
		// to it.
		String signed = app.getpdfDoc().getFileName();
		assertTrue(signed, signed.endsWith("_sig.pdf"));
		KeyStore ks = app.getKeyStore();
		byte[] pdf = Files.readAllBytes(Paths.get(signed));
		PdfReader reader = new PdfReader(pdf);
		String first = PdfTextExtractor.getTextFromPage(reader, 1);
		assertTrue(first, first.contains("GARCIA LOPEZ") && first.contains("12345678Z") && first.contains("ana@example.org"));
		assertTrue(PdfTextExtractor.getTextFromPage(reader, reader.getNumberOfPages()).contains("PROTECCIÓN DE DATOS"));
		// Page 1: the card's face (60x80, from JPEG 2000) and the selfie, with the logos
		List<String> sizes = new ArrayList<>();
		// Page 1's image XObjects must include the 60x80 card face and the 225x300 selfie, with at
		// least two more for the logos.
		PdfDictionary images = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		for (PdfName name : images.getKeys())
			sizes.add(images.getAsStream(name).get(PdfName.WIDTH) + "x" + images.getAsStream(name).get(PdfName.HEIGHT));
		assertTrue(sizes.toString(), sizes.contains("60x80") && sizes.contains("225x300") && sizes.size() >= 4);
		// The Firma signature must verify with SHA256, cover the whole file, and be made by the
		// KeyStore's CertFirmaDigital certificate.
		PdfPKCS7 signature = reader.getAcroFields().verifySignature("Firma");
		assertTrue(signature.verify());
		assertEquals("SHA256", signature.getHashAlgorithm());
		assertTrue(reader.getAcroFields().signatureCoversWholeDocument("Firma"));
		assertEquals(ks.getCertificate("CertFirmaDigital"), signature.getSigningCertificate());

		// ISO-8859-1 maps each byte to one char, so the string index is the byte offset; flipping
		// the lowest bit of one signed byte must make verification fail.
		int at = new String(pdf, "ISO-8859-1").indexOf("AppRGIAJ");
		pdf[at] ^= 1;
		assertFalse(new PdfReader(pdf).getAcroFields().verifySignature("Firma").verify());
	}

	@Test
	public void signModeOffGoesToTheResultWithoutPdfOrPin() throws Exception {
		status("good");
		// With PDF signing off, no PDF file is made (the file name is empty) and no PIN dialog
		// ever shows, yet DG1 is still read from the card.
		Mail01_Config_firebaseTest.prefs(app).edit().putBoolean(ActivityConfiguration.SETTING_SIGNPDF, false).commit();
		Activity screen = read(card());
		assertEquals(Paso04_CapturaDigitalResult.class.getName(), started(screen).getComponent().getClassName());
		assertEquals("", app.getpdfDoc().getFileName());
		assertEquals("JUAN", app.getpdfDoc().getDG1().getName());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertTrue(d.findViewById(R.id.password_edit) == null);
	}
}

/*
 * Checks the result screen without a card by building the data groups by hand as TLV bytes and
 * storing them, with a selfie, a timestamp, contact data and a small PDF, in a Docs_Generator held
 * by the application. start clears FileProvider's root cache, opens the screen and signs in
 * through Mail01_Config_firebaseTest's helpers. The first test reads the shown fields and
 * pictures, opens the PDF and sends it by mail. The second leaves out DG11, so the address comes
 * from DG13; it also has no PDF viewer installed and discards the request.
 */
package com.belbelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belbelor.database.CitizenDO;
import com.belbelor.database.CitizenDOStore;

import de.lormevex.androsmex.mrtd.DG11;
import de.lormevex.androsmex.mrtd.DG13;
import de.lormevex.androsmex.mrtd.DG1_Dnie;
import de.lormevex.androsmex.mrtd.DG2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** J12 without the card: the result screen given the data groups and the PDF. */
@RunWith(RobolectricTestRunner.class)
public class Paso04_CapturaDigitalResultTest {

	/** An 8x8 JPEG 2000 (JP2) picture, left half red, right half blue. */
	private static final String FACE_JP2 = "AAAADGpQICANCocKAAAAFGZ0eXBqcDIgAAAAAGpwMiAAAAAtanAyaAAAABZpaGRyAAAACAAAAAgAA4cHAAAAAAAPY29scgEAAAAAABAAAAFGanAyY/9P/1EALwAAAAAACAAAAAgAAAAAAAAAAAAAAAgAAAAIAAAAAAAAAAAAA4cBAYcBAYcBAf9SAAwAAAACAQUEBAAB/1wAE0BASEhQSEhQSEhQSEhQSEhQ/10AFAFASFBQWFBQWFBQWFBQWFBQWP9dABQCQEhQUFhQUFhQUFhQUFhQUFj/ZAAiAAFDcmVhdGVkIGJ5OiBKSjIwMDAgdmVyc2lvbiA0LjH/kAAKAAAAAACWAAH/XQAUAUBIUFBYUFBYUFBYUFBYUFBY/10AFAJASFBQWFBQWFBQWFBQWFBQWP+Tz7QIBD3D6gIC28/ACASgAAAAAAAAgMfgBAADH8fgBAAFz4DD7QUACRVadgjD7QUAAl1GdJKAw+0GABcslZ9EasPtBgAX2JefRGqAgIAAAAAAAACAgICAgICAgID/2Q==";

	/**
	 * Builds one BER-TLV element: a one- or two-byte tag, the length, then the concatenated parts.
	 * For example, tlv(0x5F10, utf8("99999999-R")) gives 5F 10 0A followed by the ten text bytes.
	 */
	private static byte[] tlv(int tag, byte[]... parts) {
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (byte[] part : parts) value.write(part, 0, part.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xFF) out.write(tag >> 8);
		out.write(tag);
		int len = value.size();
		// Lengths up to 0x7F take one byte, 0x80 to 0xFF take 81 and the length, and up to 0xFFFF
		// take 82 and two big-endian bytes; 200 bytes are written as 81 C8.
		if (len > 0xFF) out.write(new byte[] { (byte) 0x82, (byte) (len >> 8), (byte) len }, 0, 3);
		else if (len > 0x7F) out.write(new byte[] { (byte) 0x81, (byte) len }, 0, 2);
		else out.write(len);
		// The length is written before the value, so nested calls can wrap finished child elements
		// as plain byte parts.
		out.write(value.toByteArray(), 0, len);
		return out.toByteArray();
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** The data groups of a card, a selfie and the PDF file, as Paso03 leaves them for Paso04. */
	private static File givenDocument(MyAppRGIAJ app, boolean withDg11) throws Exception {
		Docs_Generator doc = new Docs_Generator(app);
		// Three 30-character MRZ lines. The checks expect document number BAA000589, birth date
		// 800101 shown as 01/01/1980, expiry 301231 shown as 31/12/2030, surnames PEREZ GARCIA and
		// first name ANA.
		doc.SetDG1(new DG1_Dnie(tlv(0x61, tlv(0x5F1F, utf8("IDESPBAA000589999999999R<<<<<<"
				+ "8001011F3012315ESP<<<<<<<<<<<0" + "PEREZ<GARCIA<<ANA<<<<<<<<<<<<<")))));
		if (withDg11)
			doc.SetDG11(new DG11(tlv(0x6B, tlv(0x5C, new byte[] { 0x5F, 0x10, 0x5F, 0x42 }),
					tlv(0x5F10, utf8("99999999-R")), tlv(0x5F42, utf8("C. MAYOR 1<MADRID<MADRID")))));
		doc.SetDG13(new DG13(tlv(0x6D, tlv(0x84, utf8("99999999-R")), tlv(0x85, utf8("AV. SOL 2")),
				tlv(0x86, utf8("GETAFE")), tlv(0x87, utf8("MADRID")))));
		// The face record starts with FAC and a zero byte, has a 46-byte header, and holds 32 plus
		// the picture length big-endian at bytes 16 and 17. For a 300-byte picture the record is
		// 346 bytes, with 01 4C at those two bytes.
		byte[] face = Base64.getDecoder().decode(FACE_JP2);
		byte[] record = new byte[46 + face.length];
		System.arraycopy(utf8("FAC\0"), 0, record, 0, 4);
		record[16] = (byte) ((32 + face.length) >> 8);
		record[17] = (byte) (32 + face.length);
		System.arraycopy(face, 0, record, 46, face.length);
		// DG2 nests 7F61, which holds a count of 1 in tag 02, and 7F60, which holds an empty A1
		// and the face record under 5F2E.
		doc.SetDG2(new DG2(tlv(0x75, tlv(0x7F61, tlv(0x02, new byte[] { 1 }),
				tlv(0x7F60, tlv(0xA1, new byte[0]), tlv(0x5F2E, record))))));
		doc.SetBitmapSelfie(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888));
		doc.SetTimeStamp("17/12/2026 10:30");
		doc.SetContactData("ana@example.org", "612345678", "");
		File pdf = new File(app.getFilesDir(), "solicitud.pdf");
		// Only the bytes matter: the tests compare them with the copy the screen shares.
		Files.write(pdf.toPath(), utf8("%PDF-1.4 solicitud"));
		doc.setFileName(pdf.getPath());
		app.setpdfDoc(doc);
		return pdf;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** FileProvider keeps the roots of the first app it saw; each test has new folders. */
	static void forgetFileProviderRoots() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	/**
	 * The root cache is cleared before the screen is created, because the screen builds its
	 * content URIs from FileProvider during the test.
	 */
	private static Activity start(MyAppRGIAJ app) {
		forgetFileProviderRoots();
		Activity result = Robolectric.buildActivity(Paso04_CapturaDigitalResult.class,
				new Intent(app, Paso04_CapturaDigitalResult.class)).setup().get();
		Mail01_Config_firebaseTest.signIn(result, "ana.perez@example.org", "Ana Pérez");
		assertEquals("ana.perez@example.org", Mail01_Config_firebaseTest.prefs(app).getString("accountName", null));
		return result;
	}

	@Test
	public void showsTheRequestViewsAndSendsItByMail() throws Exception {
		MyAppRGIAJ app = (MyAppRGIAJ) RuntimeEnvironment.getApplication();
		File pdf = givenDocument(app, true);
		// The stored accountDest becomes the only EMAIL recipient of the send intent.
		Mail01_Config_firebaseTest.prefs(app).edit().putString("accountDest", "registro@example.org").commit();
		Activity result = start(app);

		assertEquals("ANA", text(result, R.id.tb_data_01));
		assertEquals("PEREZ GARCIA", text(result, R.id.tb_data_02));
		assertEquals("99999999-R", text(result, R.id.tb_data_03));
		assertEquals("31/12/2030", text(result, R.id.tb_data_04));
		assertEquals("01/01/1980", text(result, R.id.tb_data_05));
		assertEquals("C. MAYOR 1", text(result, R.id.tb_data_06));
		assertEquals("MADRID", text(result, R.id.tb_data_08));
		assertEquals("ana@example.org", text(result, R.id.tb_data_10));
		assertEquals("17/12/2026 10:30", text(result, R.id.tb_data_12));
		Bitmap face = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
		assertEquals(8, face.getWidth());
		// Red channel of a pixel in the left half, allowed to differ from 0xCC by up to 40.
		assertEquals(0xCC, face.getPixel(1, 4) >> 16 & 0xFF, 40);
		assertEquals(6, ((BitmapDrawable) ((ImageView) result.findViewById(R.id.imageView2)).getDrawable()).getBitmap().getWidth());

		// Back opens a viewer for the PDF: ACTION_VIEW with read permission granted on a content
		// URI naming the screen's copy.
		result.findViewById(R.id.Result_BACK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertCopy(result, pdf, view.getData());

		// Runs AsyncTask work inline, so the send preparation finishes within the click and looper
		// idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		result.findViewById(R.id.Result_CONT).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The send intent is wrapped in a chooser started for a result; the inner ACTION_SEND
		// travels as EXTRA_INTENT.
		ShadowActivity.IntentForResult chooser = shadowOf(result).getNextStartedActivityForResult();
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "registro@example.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertCopy(result, pdf, send.getParcelableExtra(Intent.EXTRA_STREAM));
		List<CitizenDO> stored = new CitizenDOStore(app).getAll();
		assertEquals(1, stored.size());
		// The request is stored as soon as it is sent out, still marked unsent (0).
		assertEquals(0, stored.get(0).getEnviado());

		// RESULT_OK from the chooser updates that same record to sent (1), keeps the PDF path and
		// the MRZ document number, opens the main menu and finishes.
		shadowOf(result).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		stored = new CitizenDOStore(app).getAll();
		assertEquals(1, stored.size());
		assertEquals(1, stored.get(0).getEnviado());
		assertEquals(pdf.getPath(), stored.get(0).getPdfFileName());
		assertEquals("BAA000589", stored.get(0).getDocNumber());
		assertEquals(Paso00_AppMain.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		assertTrue(result.isFinishing());
	}

	/** The content URI names the copy of the PDF that the screen keeps until it comes back. */
	private static void assertCopy(Activity result, File pdf, Uri uri) throws Exception {
		// The cast works because the result screen extends MailWrapperActivity; myTemporalFile is
		// the copy that both intents point to.
		File copy = ((MailWrapperActivity) result).myTemporalFile;
		assertEquals("com.belbelor.fileprovider", uri.getAuthority());
		assertEquals(copy.getName(), uri.getLastPathSegment());
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void withoutViewerShowsTheErrorAndDiscardStoresTheRecordUnsent() throws Exception {
		MyAppRGIAJ app = (MyAppRGIAJ) RuntimeEnvironment.getApplication();
		givenDocument(app, false);
		Activity result = start(app);
		assertEquals("AV. SOL 2", text(result, R.id.tb_data_06));
		assertEquals("GETAFE", text(result, R.id.tb_data_08));

		// With activity checking on, starting an intent that no installed activity handles throws,
		// which the screen turns into ActivityDataError with result_nok_nopdfreader.
		shadowOf(app).checkActivities(true);
		result.findViewById(R.id.Result_BACK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent error = shadowOf(result).getNextStartedActivity();
		assertEquals(ActivityDataError.class.getName(), error.getComponent().getClassName());
		assertEquals(app.getString(R.string.result_nok_nopdfreader), error.getStringExtra("ERROR_MSG"));

		// Back asks for confirmation; accepting stores the request unsent, returns to the main
		// menu and finishes.
		result.onBackPressed();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertNotNull(confirm);
		confirm.findViewById(R.id.butAceptar).performClick();
		List<CitizenDO> stored = new CitizenDOStore(app).getAll();
		assertEquals(1, stored.size());
		assertEquals(0, stored.get(0).getEnviado());
		assertEquals(Paso00_AppMain.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		assertTrue(result.isFinishing());
		// Its views still show the pictures while it leaves
		assertFalse(((BitmapDrawable) ((ImageView) result.findViewById(R.id.imageView2)).getDrawable()).getBitmap().isRecycled());
	}
}

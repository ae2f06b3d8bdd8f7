/*
 * Stores two unsent requests through the result screen's discard path, then drives the
 * sent-documents list opened from the main menu. It checks the row texts, the PDF opened through a
 * FileProvider copy, and the long-press details screen. It also checks that each copy is deleted
 * on resume, the error screen when no PDF viewer resolves, and resending offline and online.
 * Deletion behind a confirmation dialog is checked last. The tlv and text helpers build the
 * data-group bytes that storeRequest feeds to the document generator.
 */
package com.belbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.database.CitizenDOStore;

import de.lormevex.androsmex.mrtd.DG11;
import de.lormevex.androsmex.mrtd.DG1_Dnie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J13: requests stored by the result screen, listed from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDocsSentTest {

	/**
	 * Three 30-character lines joined into one string, given to DG1_Dnie under tag 0x5F1F; the
	 * name and dates asserted on the list and detail screens are expected to come from it.
	 */
	public static final String MRZ = "IDESPBAA000589599999999R<<<<<<" + "8001014F3106028ESP<<<<<<<<<<<7" + "ESPANOLA<ESPANOLA<<CARMEN<<<<<";

	/**
	 * Builds one BER-TLV element by concatenating the parts as its value. For example, tag 0x5F10
	 * with the 9 bytes of "99999999R" gives 5F 10 09 followed by the 9 bytes, 12 bytes in all.
	 */
	public static byte[] tlv(int tag, byte[]... parts) {
		ByteArrayOutputStream v = new ByteArrayOutputStream();
		for (byte[] p : parts) v.write(p, 0, p.length);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A tag above 0xFF is written as two bytes, high byte first;
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits of its argument.
		if (tag > 0xFF) o.write(tag >> 8);
		o.write(tag);
		int n = v.size();
		// Short form up to 0x7F; 0x81 plus one byte up to 0xFF; otherwise 0x82 plus two bytes. For
		// example, n = 200 gives 81 C8 and n = 300 gives 82 01 2C.
		if (n > 0xFF) { o.write(0x82); o.write(n >> 8); } else if (n > 0x7F) o.write(0x81);
		o.write(n);
		o.write(v.toByteArray(), 0, n);
		return o.toByteArray();
	}

	public static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Drains the intents started by from until one names the wanted class, then builds and sets up
	 * that activity with the intent; the intents read before it are discarded.
	 */
	private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
				return Robolectric.buildActivity(screen, i).setup();
		}
		throw new AssertionError("not started: " + screen.getName());
	}

	/** The result screen as Paso03 leaves it, discarded after confirmation: the record is stored unsent. */
	private static void storeRequest(String date) throws Exception {
		MyAppRGIAJ app = (MyAppRGIAJ) RuntimeEnvironment.getApplication();
		Docs_Generator doc = new Docs_Generator(app);
		doc.SetDG1(new DG1_Dnie(tlv(0x61, tlv(0x5F1F, text(MRZ)))));
		doc.SetDG11(new DG11(tlv(0x6B, tlv(0x5F10, text("99999999R")), tlv(0x5F42, text("C. MAYOR 1<MADRID<MADRID")))));
		doc.SetBitmapDG2(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
		Bitmap selfie = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		selfie.eraseColor(Color.RED);
		doc.SetBitmapSelfie(selfie);
		doc.SetTimeStamp(date);
		// The file name comes from the date's hash so the two stored requests get different files.
		// The content embeds the date so a test can tell which PDF was opened.
		File pdf = new File(app.getFilesDir(), "Escaneados/" + date.hashCode() + ".pdf");
		pdf.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(pdf)) {
			out.write(text("%PDF-1.4 " + date));
		}
		doc.setFileName(pdf.getPath());
		// The result screen takes its document from the application, so it must be set before the
		// screen is built.
		app.setpdfDoc(doc);
		Activity result = Robolectric.buildActivity(Paso04_CapturaDigitalResult.class).setup().get();
		result.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.butAceptar).performClick();
	}

	@Test
	public void listsOpensResendsDeletesAndShowsARequest() throws Exception {
		Paso04_CapturaDigitalResultTest.forgetFileProviderRoots();
		// Granting the main screen's permissions up front lets it start without a permission
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Paso00_AppMain.PERMISSIONS_REQUIRED);
		storeRequest("01/02/2025 10:00");
		storeRequest("03/02/2025 11:30");
		Activity main = Paso00_AppMainTest.launch().setup().get();
		main.findViewById(R.id.button5).performClick();
		ActivityController<ActivityDocsSent_01_list> controller = started(main, ActivityDocsSent_01_list.class);
		Activity screen = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.findViewById(android.R.id.list);
		assertEquals(2, list.getChildCount());
		// Row 1 holds the request stored second, 03/02/2025 11:30.
		View row = list.getChildAt(1);
		assertEquals("ESPANOLA ESPANOLA, CARMEN", ((TextView) row.findViewById(R.id.txtFile)).getText().toString());
		assertEquals("DNI 99999999R", ((TextView) row.findViewById(R.id.txtDescr1)).getText().toString());
		assertEquals("Creado: 03/02/2025 11:30", ((TextView) row.findViewById(R.id.txtDescr2)).getText().toString());
		assertEquals(screen.getString(R.string.str_pdf_status_noenviado), ((TextView) row.findViewById(R.id.txtDescr3)).getText().toString());

		// Open the PDF: a viewer intent on the FileProvider's copy.
		list.performItemClick(row, 1, 1);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("com.belbelor.fileprovider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("application/pdf", screen.getContentResolver().getType(view.getData()));
		// The viewer's copy sits in the external cache under the URI's last path segment; its
		// bytes prove that row 1's PDF was opened.
		File copy = new File(screen.getExternalCacheDir(), view.getData().getLastPathSegment());
		assertEquals("%PDF-1.4 03/02/2025 11:30", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
		// A long press shows the record's details.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1));
		ActivityController<ActivityDocsSent_02_result> details = started(screen, ActivityDocsSent_02_result.class);
		Activity detail = details.get();
		assertEquals("CARMEN", ((TextView) detail.findViewById(R.id.tb_data_01)).getText().toString());
		assertEquals("99999999R", ((TextView) detail.findViewById(R.id.tb_data_03)).getText().toString());
		assertEquals("02/06/2031", ((TextView) detail.findViewById(R.id.tb_data_04)).getText().toString());
		assertEquals("01/01/1980", ((TextView) detail.findViewById(R.id.tb_data_05)).getText().toString());
		assertEquals("MADRID", ((TextView) detail.findViewById(R.id.tb_data_07)).getText().toString());
		assertEquals("03/02/2025 11:30", ((TextView) detail.findViewById(R.id.tb_data_12)).getText().toString());
		Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.imageView2)).getDrawable()).getBitmap();
		assertEquals(Color.RED, shown.getPixel(5, 5));
		assertNotNull(((ImageView) detail.findViewById(R.id.imageView1)).getDrawable());
		// Its PDF goes to the viewer as the app's own copy, deleted on return.
		detail.findViewById(R.id.Scan_VIEWPDF).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent viewCopy = shadowOf(detail).getNextStartedActivity();
		assertEquals("com.belbelor.fileprovider", viewCopy.getData().getAuthority());
		File detailCopy = new File(detail.getExternalCacheDir(), viewCopy.getData().getLastPathSegment());
		assertTrue(detailCopy.exists());
		details.pause().resume();
		assertFalse(detailCopy.exists());
		controller.pause().resume();
		assertFalse(copy.exists());
		// With activity checking on and no PDF viewer registered, the open intent does not
		// resolve, so the list starts the error screen instead.
		shadowOf(screen.getApplication()).checkActivities(true);
		list.performItemClick(row, 1, 1);
		Intent error = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityDataError.class.getName(), error.getComponent().getClassName());
		assertEquals(screen.getString(R.string.result_nok_nopdfreader), error.getStringExtra("ERROR_MSG"));
		shadowOf(screen.getApplication()).checkActivities(false);

		// Resend: the mail chooser with the PDF; its return marks the record sent.
		View send = row.findViewById(R.id.Btn_SEND);
		assertEquals(View.VISIBLE, send.getVisibility());
		// Offline it says so; back online, that message is not shown again.
		ConnectivityManager network = screen.getSystemService(ConnectivityManager.class);
		NetworkInfo online = network.getActiveNetworkInfo();
		// A null active network makes the screen treat the phone as offline.
		shadowOf(network).setActiveNetworkInfo(null);
		send.performClick();
		String offline = screen.getString(R.string.result_nok_opfailure) + screen.getString(R.string.result_nok_nointernet);
		RequestFlowTest.until(() -> offline.equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(network).setActiveNetworkInfo(online);
		ShadowToast.reset();
		send.performClick();
		Intent chooser = null;
		// Polls up to 200 times at 50 ms (about 10 s), idling the main looper each time and
		// skipping started intents until a chooser appears.
		for (int i = 0; i < 200 && chooser == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent next; chooser == null && (next = shadowOf(screen).getNextStartedActivity()) != null; )
				if (Intent.ACTION_CHOOSER.equals(next.getAction())) chooser = next;
		}
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.belbelor.fileprovider", ((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
		// Returning RESULT_OK from the chooser is what marks the record as sent.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		// Index 1 in the store is the same record as row 1 of the list.
		assertEquals(1, new CitizenDOStore(screen).getAll().get(1).getEnviado());
		assertEquals(screen.getString(R.string.str_pdf_status_enviado), ((TextView) list.getChildAt(1).findViewById(R.id.txtDescr3)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.Btn_SEND).getVisibility());

		// Delete after the confirmation dialog.
		list.getChildAt(0).findViewById(R.id.Btn_DESTROYENTRY).performClick();
		// Cancelling the confirmation must leave both records in place.
		ShadowDialog.getLatestDialog().findViewById(R.id.butCancelar).performClick();
		assertEquals(2, new CitizenDOStore(screen).getAll().size());
		list.getChildAt(0).findViewById(R.id.Btn_DESTROYENTRY).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.butAceptar).performClick();
		// Deleting row 0 removed the 01/02 request, so the 03/02 request is now first.
		assertEquals("03/02/2025 11:30", new CitizenDOStore(screen).getAll().get(0).getDate());
		assertEquals(1, new CitizenDOStore(screen).getAll().size());
		// The list only drops the deleted row after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
	}
}

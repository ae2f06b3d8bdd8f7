/*
 * Tests the card read that starts when a CAN row is picked, using ShadowCardIsoDep to switch NFC
 * on or off, hold a software card to the phone and wait until the work settles. pick stores a CAN,
 * clicks its row on the list screen and builds the reading screen from the intent that click
 * started. After a good read, the test checks that the read fills the KeyStore, moves on to the
 * network step and writes the holder's name and NIF into the CAN's stored entry. Other cases cover
 * a wrong CAN, NFC switched off, and a final task that throws.
 */
package com.belbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.lormevex.androsmex.data.CANSpecDO;
import de.lormevex.androsmex.data.CANSpecDOStore;

import es.gob.torlelor.dniedroid.gui.fragment.NFCCommunicationFragment;
import es.gob.torlelor.dniedroid.gui.fragment.NetworkCommunicationFragment;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J9: the card read, from the CAN list, with the software card held to the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class Paso03_OperacionesDNIe30Test {

	/** The CAN list with this CAN stored; its row is picked: the reading screen as it opens. */
	static Paso03_OperacionesDNIe30 pick(String can) throws Exception {
		// Holder name and NIF start empty; a successful read fills them in, and a wrong CAN leaves
		// them empty.
		new CANSpecDOStore(RuntimeEnvironment.getApplication()).save(new CANSpecDO(can, "", ""));
		Activity list = Robolectric.buildActivity(Paso02_SeleccionCAN.class).setup().get();
		ListView rows = list.findViewById(R.id.canList);
		// getView builds row 0 straight from the adapter, so no layout pass or looper idle is
		// needed before the click.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Intent read = shadowOf(list).getNextStartedActivity();
		Paso03_OperacionesDNIe30 screen = Robolectric.buildActivity(Paso03_OperacionesDNIe30.class, read).setup().get();
		// Lets the reading screen's start-up work finish, so the caller sees which fragment or
		// dialog it settled on.
		ShadowCardIsoDep.settle();
		return screen;
	}

	private static Fragment shown(Paso03_OperacionesDNIe30 screen) {
		return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void j9_theCardIsReadItsHolderStoredWithTheCanAndTheNetworkStepFollows() throws Exception {
		// NFC state must be set before pick, because the screen checks it as it opens: on shows
		// the NFC fragment, off shows the nfc_disabled dialog.
		ShadowCardIsoDep.nfc(true);
		Paso03_OperacionesDNIe30 screen = pick("123456");
		assertTrue(shown(screen) instanceof NFCCommunicationFragment);

		// Holds the software card built from dnie.properties to the phone; settle runs the whole
		// read before the checks.
		ShadowCardIsoDep.present(ShadowCardIsoDep.card("dnie.properties"));
		ShadowCardIsoDep.settle();
		assertNotNull(((MyAppRGIAJ) screen.getApplication()).getKeyStore());
		assertTrue(shown(screen) instanceof NetworkCommunicationFragment);

		// Back leads to the list; it still has one entry, and that entry now carries the holder's
		// name and NIF read from the card.
		screen.findViewById(R.id.Btn_BACK).performClick();
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(Paso02_SeleccionCAN.class.getName(), back.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(Paso02_SeleccionCAN.class, back).setup().get();
		ListView rows = list.findViewById(R.id.canList);
		assertEquals(1, rows.getAdapter().getCount());
		android.view.View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("123456", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals("GARCIA LOPEZ, JUAN", ((TextView) row.findViewById(R.id.row_name)).getText().toString());
		assertEquals("12345678Z", ((TextView) row.findViewById(R.id.row_nif)).getText().toString());
	}

	@Test
	public void wrongCanGoesBackToTheCanListAndNfcOffAsksToSwitchItOn() throws Exception {
		ShadowCardIsoDep.nfc(true);
		Paso03_OperacionesDNIe30 screen = pick("111111");
		ShadowCardIsoDep.present(ShadowCardIsoDep.card("dnie.properties"));
		ShadowCardIsoDep.settle();
		// The card does not accept CAN 111111, so the read ends with the PACE error toast, returns
		// to the list and leaves the stored user name empty.
		assertEquals(screen.getString(R.string.lib_nfc_device_error_pace), ShadowToast.getTextOfLatestToast());
		assertEquals(Paso02_SeleccionCAN.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", new CANSpecDOStore(screen).getAll().get(0).getUserName());

		// NFC off: the dialog's positive button opens the system settings, accepted as either the
		// NFC page or the wireless page.
		ShadowCardIsoDep.nfc(false);
		screen = pick("123456");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(screen.getString(R.string.nfc_disabled), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowCardIsoDep.settle();
		String settings = shadowOf(screen).getNextStartedActivity().getAction();
		assertTrue(settings, Settings.ACTION_NFC_SETTINGS.equals(settings) || Settings.ACTION_WIRELESS_SETTINGS.equals(settings));
	}

	@Test
	public void aFinalTaskFailingWithoutAMessageIsShownAsAnError() throws Exception {
		ShadowCardIsoDep.nfc(true);
		Paso03_OperacionesDNIe30 screen = pick("123456");
		// A one-element array, so the anonymous listener can record whether finalTaskDone was
		// reached.
		boolean[] done = { false };
		((NFCCommunicationFragment) shown(screen)).setFinalTask(new NFCCommReaderFragment.FinalTaskListener() {
			@Override
			public void doFinalTask() {
				throw new IllegalStateException();
			}

			@Override
			public void finalTaskDone() {
				done[0] = true;
			}
		});
		ShadowCardIsoDep.present(ShadowCardIsoDep.card("dnie.properties"));
		ShadowCardIsoDep.settle();
		// finalTaskDone never runs after the throw, and the result image becomes visible.
		assertFalse(done[0]);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nfcCommResultImg).getVisibility());
	}
}

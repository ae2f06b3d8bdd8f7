/*
 * Seeds the CAN store with two entries, opens the CAN selection screen and drives it through one
 * sequence: check a row's three fields, delete a row, pick a row, add CANs through the entry
 * dialog, empty the list, then resume after a store write. The test and the screen share the
 * on-disk store through the same application, and the screen hands its choice over through the
 * application's CAN and KeyStore. typeCan drives whichever entry dialog is showing at that moment,
 * so each call must follow whatever opened that dialog.
 */
package com.belbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.lormevex.androsmex.data.CANSpecDO;
import de.lormevex.androsmex.data.CANSpecDOStore;

import java.security.KeyStore;

/** J8: the CAN list as the capture screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class Paso02_SeleccionCANTest {

	/**
	 * Fills the CAN box of the latest dialog, accepts it, and returns the toast this click raised,
	 * or null when the CAN was accepted without a toast.
	 */
	private static String typeCan(String can) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.can_editbox)).setText(can);
		// Clearing the toasts first means a toast from an earlier step cannot be returned as this
		// click's answer.
		ShadowToast.reset();
		dialog.findViewById(R.id.butACEPTAR).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void listsAddsDeletesAndPicksACan() throws Exception {
		// Built on the same application the screen runs in, so the screen's list reads these two
		// saves.
		CANSpecDOStore store = new CANSpecDOStore(RuntimeEnvironment.getApplication());
		store.save(new CANSpecDO("123456", "ANA GARCIA", "12345678Z"));
		store.save(new CANSpecDO("654321", "LUIS PEREZ", "87654321X"));
		ActivityController<Paso02_SeleccionCAN> controller = Robolectric.buildActivity(Paso02_SeleccionCAN.class,
				new Intent(RuntimeEnvironment.getApplication(), Paso02_SeleccionCAN.class)).setup();
		Activity screen = controller.get();
		// The list lays out its rows only once the main looper runs, so getChildAt would find no
		// rows before this.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.findViewById(R.id.canList);
		// Row 1 holds the second save, LUIS PEREZ, so the rows follow the order of saving.
		View row = list.getChildAt(1);
		assertEquals("654321", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals("LUIS PEREZ", ((TextView) row.findViewById(R.id.row_name)).getText().toString());
		assertEquals("87654321X", ((TextView) row.findViewById(R.id.row_nif)).getText().toString());

		row.findViewById(R.id.Btn_DESTROYENTRY).performClick();
		// The store drops the entry at once, but the list shows the change only after the looper
		// runs again.
		assertEquals(1, store.getAll().size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());

		// An earlier read's KeyStore, with which Paso03 would skip the card
		MyAppRGIAJ app = (MyAppRGIAJ) screen.getApplication();
		app.setKeyStore(KeyStore.getInstance(KeyStore.getDefaultType()));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("123456", app.getCAN().getCanNumber());
		assertNull(app.getKeyStore());
		Intent read = shadowOf(screen).getNextStartedActivity();
		assertEquals(Paso03_OperacionesDNIe30.class.getName(), read.getComponent().getClassName());

		screen.findViewById(R.id.BtnCAN_NEW).performClick();
		assertEquals(screen.getString(R.string.help_can_len), typeCan("12345"));
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen.findViewById(R.id.BtnCAN_NEW).performClick();
		assertNull(typeCan("112233"));
		assertEquals("112233", app.getCAN().getCanNumber());
		assertEquals(Paso03_OperacionesDNIe30.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Deleting the last entry swaps the heading for the op_canselection_noway text and opens
		// the entry dialog by itself.
		list.getChildAt(0).findViewById(R.id.Btn_DESTROYENTRY).performClick();
		assertEquals(0, store.getAll().size());
		assertEquals(screen.getString(R.string.op_canselection_noway), ((TextView) screen.findViewById(R.id.can_TEXT)).getText().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The read of a typed CAN stores it: back on the list, it shows
		assertNull(typeCan("223344"));
		// Pausing, saving and resuming stands for a return from the reading screen; resume must
		// reload the store, show the list layout again and restore the can_text heading.
		controller.pause();
		store.save(new CANSpecDO("223344", "ANA GARCIA", "12345678Z"));
		controller.resume();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout).getVisibility());
		assertEquals(screen.getString(R.string.can_text), ((TextView) screen.findViewById(R.id.can_TEXT)).getText().toString());
	}
}

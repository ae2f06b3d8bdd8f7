/*
 * Covers notifications from arrival to deletion. A launch intent carrying notification extras
 * stores a message through DBHelper and opens the list, and a broadcast shows or hides the menu's
 * icon. The list screen marks an item read when it is opened, redraws on resume, and deletes rows
 * only after a confirmation dialog. The last test checks DBHelper directly: duplicate times, read
 * status and delete by id. Within a test every DBHelper and activity uses the same application, so
 * rows written in one are seen by the others.
 */
package com.belbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.data.DBHelper;
import com.belbelor.data.MessageDO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Vector;

/** J2 (a notification opened from the tray, the icon broadcast) and J3 (the notifications list and item). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	/** The newest screen the activity started, past the permission request (which has no component). */
	static Intent nextScreen(Activity activity) {
		// Loops past started intents with no component, such as the permission request, and stops
		// at the first with one, or at null once none are left.
		Intent intent;
		do intent = shadowOf(activity).getNextStartedActivity(); while (intent != null && intent.getComponent() == null);
		return intent;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void notificationFromTrayIsStoredAndOpensTheList_broadcastTogglesIcon() throws Exception {
		ActivityController<? extends Activity> controller = Paso00_AppMainTest.launch();
		// Extras go on the launch intent before setup so onCreate sees them; the padded title is
		// stored trimmed, as the assertions after it show.
		controller.getIntent().putExtra("msg_NewNotification", "TRUE").putExtra("msg_Title", " Aviso ").putExtra("msg_Text", "Hola");
		Activity main = controller.setup().get();
		Vector<MessageDO> stored = new DBHelper(main).getAll();
		assertEquals(1, stored.size());
		assertEquals("Aviso", stored.get(0).getMsgTitle());
		assertEquals("Hola", stored.get(0).getMsgText());
		assertTrue(stored.get(0).isNewMessage());
		// Storing the tray notification also starts the list screen.
		assertEquals(ActivityNotifications_01_list.class.getName(), nextScreen(main).getComponent().getClassName());

		View icon = main.findViewById(R.id.notificationIcon);
		// With SETTING_NEWS_AVAILABLE true the icon shows; the following broadcast carries no
		// extra and hides it, so a missing extra counts as false.
		main.sendBroadcast(new Intent(Paso00_AppMain.NOTIFICATION_EVENT).putExtra(Paso00_AppMain.SETTING_NEWS_AVAILABLE, true));
		// The receiver's work runs on the main looper, so idling is needed before the icon
		// changes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, icon.getVisibility());
		main.sendBroadcast(new Intent(Paso00_AppMain.NOTIFICATION_EVENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, icon.getVisibility());

		// Without the flag set to "true" nothing is stored and no list opens.
		ActivityController<? extends Activity> plain = Paso00_AppMainTest.launch();
		// The count stays 1: the row from the first launch persists within the test, and the
		// "false" flag adds none.
		plain.getIntent().putExtra("msg_NewNotification", "false").putExtra("msg_Title", "Otro");
		Activity main2 = plain.setup().get();
		assertEquals(1, new DBHelper(main2).getAll().size());
		assertNull(nextScreen(main2));
	}

	@Test
	public void listOpensMarksReadAndDeletesAfterConfirmation() throws Exception {
		Activity main = Paso00_AppMainTest.launch().setup().get();
		DBHelper db = new DBHelper(main);
		// Times are milliseconds as strings: 86400000 is one day and 172800000 is two days.
		db.insertMessageInfo("86400000", "RGIAJ", "Primero", "Texto uno");
		db.insertMessageInfo("172800000", "RGIAJ", "Segundo", "Texto dos");
		// button7 on the menu opens the notifications list.
		main.findViewById(R.id.button7).performClick();
		Intent toList = nextScreen(main);
		ActivityController<ActivityNotifications_01_list> controller = Robolectric.buildActivity(ActivityNotifications_01_list.class, toList).setup();
		ActivityNotifications_01_list list = controller.get();
		// Idling lets the list load its rows before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = list.findViewById(R.id.messageList);
		assertEquals(View.VISIBLE, list.findViewById(R.id.myLIST).getVisibility());
		// Two child rows means both messages are laid out, with the first inserted at position 0.
		assertEquals(2, listView.getChildCount());
		assertEquals("Primero", ((TextView) listView.getChildAt(0).findViewById(R.id.txtFile)).getText().toString());
		assertEquals(View.VISIBLE, listView.getChildAt(0).findViewById(R.id.isNewMsg).getVisibility());

		// Opening the first row starts the item screen and marks that message read, leaving one
		// unread.
		shadowOf(listView).performItemClick(0);
		Intent toItem = nextScreen(list);
		assertEquals(ActivityNotifications_02_item.class.getName(), toItem.getComponent().getClassName());
		assertEquals(1, db.getAllUnread().size());
		Activity item = Robolectric.buildActivity(ActivityNotifications_02_item.class, toItem).setup().get();
		assertEquals("Primero", text(item, R.id.texto1));
		// The expected date is formatted from the same stored millisecond value and pattern, so
		// the check holds in any time zone.
		assertEquals(MessageDO.getDate(86400000L, "dd/MM/yyyy HH:mm:ss"), text(item, R.id.texto2));
		assertEquals("Texto uno", text(item, R.id.texto3));

		// The read marker on the list only changes after the screen resumes, when it reloads its
		// rows.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, listView.getChildAt(0).findViewById(R.id.isNewMsg).getVisibility());
		assertEquals(View.VISIBLE, listView.getChildAt(1).findViewById(R.id.isNewMsg).getVisibility());

		// Delete the second row: cancel keeps it, accept removes it.
		listView.getChildAt(1).findViewById(R.id.Btn_DESTROYENTRY).performClick();
		// Delete opens a confirmation dialog; butCancelar closes it with the row still in the
		// database.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.butCancelar).performClick();
		assertEquals(2, db.getAll().size());
		listView.getChildAt(1).findViewById(R.id.Btn_DESTROYENTRY).performClick();
		// butAceptar removes the second row, and after idling the list shows only the first.
		ShadowDialog.getLatestDialog().findViewById(R.id.butAceptar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, db.getAll().size());
		assertEquals("Primero", db.getAll().get(0).getMsgTitle());
		assertEquals(1, listView.getChildCount());

		// Deleting the last row hides myLIST and shows the empty-list text in its place.
		listView.getChildAt(0).findViewById(R.id.Btn_DESTROYENTRY).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.butAceptar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.getAll().size());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.myLIST).getVisibility());
		assertEquals(list.getString(R.string.str_notification_noway_ext), text(list, R.id.texto));
	}

	@Test
	public void emptyListShowsItsText_backKeepsTheIconWhileUnread() throws Exception {
		// Built directly with no messages stored, so it opens in its empty state.
		ActivityController<ActivityNotifications_01_list> empty = Robolectric.buildActivity(ActivityNotifications_01_list.class).setup();
		Activity list = empty.get();
		assertEquals(list.getString(R.string.str_notification_noway_ext), text(list, R.id.texto));
		assertEquals(View.INVISIBLE, list.findViewById(R.id.myLIST).getVisibility());

		// A message stored meanwhile shows when the screen comes back
		new DBHelper(list).insertMessageInfo("1000", "RGIAJ", "Nuevo", "Sin leer");
		// Resuming reloads the list, which now holds the message inserted while the screen was
		// paused.
		empty.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, list.findViewById(R.id.myLIST).getVisibility());
		ListView rows = list.findViewById(R.id.messageList);
		assertEquals("Nuevo", ((TextView) rows.getChildAt(0).findViewById(R.id.txtFile)).getText().toString());
		// The back button finishes the list screen.
		list.findViewById(R.id.Btn_BACK).performClick();
		assertTrue(list.isFinishing());
		ActivityController<? extends Activity> controller = Paso00_AppMainTest.launch().setup();
		// The menu, launched after an unread message was stored, shows the icon.
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.notificationIcon).getVisibility());
		// Opening the list clears the setting: the menu hides the icon on its next resume.
		Robolectric.buildActivity(ActivityNotifications_01_list.class).setup();
		controller.pause().resume();
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.notificationIcon).getVisibility());
	}

	@Test
	public void storeKeepsFirstOfDuplicateIdUpdatesReadStatusAndDeletesById() {
		// No activity is needed; DBHelper works on the application context.
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		DBHelper db = new DBHelper(context);
		db.insertMessageInfo("1000", "RGIAJ", "Uno", "a");
		// A second insert with the same time is dropped, so "Uno" stays and "Repetido" is never
		// stored.
		db.insertMessageInfo("1000", "RGIAJ", "Repetido", "b");
		db.insertMessageInfo("2000", "RGIAJ", "Dos", "c");
		Vector<MessageDO> all = db.getAll();
		assertEquals(2, all.size());
		assertEquals("Uno", all.get(0).getMsgTitle());
		assertEquals(2, db.getAllUnread().size());

		// update marks the given message read, leaving only "Dos" unread.
		db.update(all.get(0));
		assertEquals(1, db.getAllUnread().size());
		assertEquals("Dos", db.getAllUnread().get(0).getMsgTitle());
		assertFalse(db.getAll().get(0).isNewMessage());

		db.delete(all.get(1));
		assertEquals(1, db.getAll().size());
		assertEquals("Uno", db.getAll().get(0).getMsgTitle());
		// Deleting a message that is already gone changes nothing; the count stays 1.
		db.delete(all.get(1));
		assertEquals(1, db.getAll().size());
	}
}

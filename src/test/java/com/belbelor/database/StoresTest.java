/*
 * Tests the save and delete rules of CitizenDOStore and CANSpecDOStore against the Robolectric
 * application's database. The first test shows a record whose index is already taken is refused
 * with SQLiteConstraintException, while the same record saved again updates its row. The second
 * test shows saving a CAN replaces its row and deleting needs only the CAN number.
 */
package com.belbelor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import de.lormevex.androsmex.data.CANSpecDO;
import de.lormevex.androsmex.data.CANSpecDOStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The stores' save and delete rules their callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

	/**
	 * Records differ only in index, date, sent flag and the "/x/<index>.pdf" path; the {1, 2}
	 * array is the selfie checked below.
	 */
	private static CitizenDO citizen(int index, String date, int sent) {
		return new CitizenDO(index, 40.4, -3.7, "Madrid", date, "BAA000589", "ID", new byte[] {0x61, 0}, null, null, null,
				new byte[] {1, 2}, "/x/" + index + ".pdf", sent);
	}

	@Test
	public void citizenSaveTakenIndexThrowsAndSentRecordUpdatesItsRow() {
		Context context = RuntimeEnvironment.getApplication();
		CitizenDOStore store = new CitizenDOStore(context);
		CitizenDO first = citizen(0, "01/02/2025 10:00", 0);
		store.save(first);
		try {
			// Paso04.EnviarFichero moves to the next index on this exception.
			store.save(citizen(0, "03/02/2025 11:30", 0));
			fail("taken index accepted");
		} catch (SQLiteConstraintException expected) {
		}
		store.save(citizen(1, "03/02/2025 11:30", 0));
		// MailWrapperActivity saves the same record again, marked sent.
		first.setEnviado(1);
		// A second store on the same context writes to the same rows, so the update does not
		// depend on the store instance.
		new CitizenDOStore(context).save(first);
		List<CitizenDO> all = store.getAll();
		assertEquals(2, all.size());
		// get(0) is the index-0 record: only its sent flag changed, while its date, longitude and
		// selfie bytes are kept.
		assertEquals(1, all.get(0).getEnviado());
		assertEquals("01/02/2025 10:00", all.get(0).getDate());
		assertEquals(-3.7, all.get(0).getLocation().longitude, 1e-9);
		assertEquals(2, all.get(0).getSELFIE()[1]);
		assertEquals(0, all.get(1).getEnviado());

		// Deleting the index-0 record leaves only the index-1 row.
		store.delete(all.get(0));
		assertEquals(1, store.getAll().size());
		assertEquals(1, store.getAll().get(0).getIndex());
	}

	@Test
	public void canSaveReplacesAndDeleteMatchesTheCanOnly() {
		CANSpecDOStore store = new CANSpecDOStore(RuntimeEnvironment.getApplication());
		store.save(new CANSpecDO("123456", "", ""));
		store.save(new CANSpecDO("654321", "LUIS PEREZ", "87654321X"));
		// NFCCommReaderFragment after a read: delete by a CAN-only object, then save the named one.
		store.delete(new CANSpecDO("123456", "", ""));
		store.save(new CANSpecDO("123456", "ANA GARCIA", "12345678Z"));
		// Saving 654321 again replaces its row, so the count stays 2.
		store.save(new CANSpecDO("654321", "LUIS PEREZ", "87654321X"));
		List<CANSpecDO> all = store.getAll();
		assertEquals(2, all.size());
		assertEquals("ANA GARCIA", all.get(0).getUserName());
		assertEquals("12345678Z", all.get(0).getUserNif());
		// Name and NIF are empty here, yet the named 654321 row goes, since delete matches the CAN
		// alone.
		store.delete(new CANSpecDO("654321", "", ""));
		assertEquals("123456", store.getAll().get(0).getCanNumber());
		assertEquals(1, store.getAll().size());
	}
}

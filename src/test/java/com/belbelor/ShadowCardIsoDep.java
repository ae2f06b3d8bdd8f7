package com.belbelor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import es.gob.softcard.SoftCard;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.UnaryOperator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * The phone's NFC reader with the software ID card (stubs/cards) in its field: IsoDep.transceive
 * is answered by the card. Register it with @Config(shadows = ShadowCardIsoDep.class).
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {

	/** The card in the field (its APDU answers), or null when none is. */
	static UnaryOperator<byte[]> field;

	private static final Map<String, SoftCard> cards = new HashMap<>();

	@Implementation
	@Override
	protected byte[] transceive(byte[] apdu) throws TagLostException {
		UnaryOperator<byte[]> card = field;
		if (card == null) {
			throw new TagLostException("Tag was lost.");
		}
		return card.apply(apdu);
	}

	/** The card described in stubs/cards/NAME, made once per run. */
	static synchronized SoftCard card(String name) throws Exception {
		if (!cards.containsKey(name)) {
			cards.put(name, new SoftCard(new File("stubs/cards", name)));
		}
		return cards.get(name);
	}

	/** A phone with NFC, switched on or off. */
	static NfcAdapter nfc(boolean on) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		shadowOf(adapter).setEnabled(on);
		return adapter;
	}

	/** The card enters the field: its tag, an ISO-DEP one, goes to the reader-mode callback. */
	static void present(SoftCard card) {
		card.reset();
		field = card::transceive;
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(tag());
	}

	static Tag tag() {
		return Tag.createMockTag(new byte[] { 0x08, 0x12, 0x34, 0x56 }, new int[] { TagTechnology.ISO_DEP },
				new Bundle[] { new Bundle() }, 0L);
	}

	/**
	 * Runs the main looper until it and the AsyncTask threads are idle (at most a minute). Idle is
	 * seen twice with no task completed in between: a worker that has just taken a task (one that
	 * onPostExecute started) is neither queued nor active for a moment.
	 */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long idleAt = -1;
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
			long completed = pool.getCompletedTaskCount();
			if (idle && completed == idleAt) {
				return;
			}
			idleAt = idle ? completed : -1;
		}
	}
}

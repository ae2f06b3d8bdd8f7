/*
 * Exercises the card library's "DNIeKS" KeyStore, its signatures and its APDU, PACE and secure
 * messaging layers against a software card that the library reaches through the NFC shadow. setUp
 * puts DnieProvider first and installs a PIN dialog that takes answers from the pins queue and
 * records each retry count it is shown in shownTries. Tests queue PINs before signing and check
 * shownTries afterwards. load must run before any key or certificate lookup, and some tests swap
 * ShadowCardIsoDep.field for a wrapper that drops or alters the card's answers.
 */
package com.belbelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.lormevex.androsmex.CardConnection;
import de.lormevex.androsmex.command.ApduCommand;
import de.lormevex.androsmex.command.MseSetAtCommand;
import de.lormevex.androsmex.command.MseSetAtCommand.CertificateRole;
import de.lormevex.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.secure.PaceChannel;
import es.gob.ralmetro.apdu.connection.secure.SecureMessagingChecksumException;
import es.gob.ralmetro.card.tcfnmt.TcFnmtCard;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.jse.provider.asymmetric.ec.DnieECDSASignatureSpi;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;
import es.gob.ralmetro.jse.provider.keys.DnieKey;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.softcard.SoftCard;
import es.gob.torlelor.dniedroid.gui.PasswordUI;

import java.io.File;
import java.lang.reflect.Method;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.util.encoders.Hex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J18 and the card rules J9 rests on, through the library and the software card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class CardLibraryTest {

	/** PINs the person types, in order (null: cancel), and the retry counts each dialog showed. */
	private final Deque<String> pins = new ArrayDeque<>();
	/**
	 * One entry per PIN dialog. It is -1 when no wrong PIN came before, otherwise the tries left:
	 * a wrong PIN then a right one gives -1, 2.
	 */
	private final List<Integer> shownTries = new ArrayList<>();

	/**
	 * Runs before each test, so the provider order and the dialog hook, both process-wide, are set
	 * afresh every time.
	 */
	@Before
	public void setUp() {
		// First, as the app installs it (Robolectric puts Conscrypt first for every test)
		Security.removeProvider("TCFNMTJCAProvider");
		Security.insertProviderAt(new DnieProvider(), 1);
		// Confirmations are always answered 0. PIN dialogs take the next queued PIN.
		PasswordUI.setPasswordDialog(new DialogUIHandler() {
			@Override
			public int showConfirmDialog(String message) {
				return 0;
			}

			@Override
			public char[] showPasswordDialog(int tries) {
				shownTries.add(tries);
				// poll gives null on an empty queue, so a test that queues too few PINs sees a
				// cancel rather than a block.
				String pin = pins.poll();
				return pin == null ? null : pin.toCharArray();
			}
		});
	}

	/**
	 * Returns the built parameter so tests can read the CAN that worked or the card's data groups.
	 * The CANs are passed in the order the caller gives them.
	 */
	private static DnieLoadParameter load(KeyStore ks, SoftCard card, String... cans) throws Exception {
		card.reset();
		// This static hook carries every APDU the library sends to the software card; it stays set
		// across tests, so each test sets it again.
		ShadowCardIsoDep.field = card::transceive;
		DnieLoadParameter p = DnieLoadParameter.getBuilder(cans, ShadowCardIsoDep.tag()).build();
		ks.load(p);
		return p;
	}

	@Test
	public void j18_cardKeysSignAfterThePinAndVerifyWithTheirCertificates() throws Exception {
		// 2 keys × 2 digests × 2 messages make eight signatures, each verified with the key's own
		// certificate.
		KeyStore ks = KeyStore.getInstance("DNIeKS");
		load(ks, ShadowCardIsoDep.card("dnie.properties"), "123456");
		byte[] data = "Solicitud RGIAJ".getBytes();
		String[][] cases = { { "CertFirmaDigital", "RSA" }, { "CertECDSA", "ECDSA" } };
		for (String[] c : cases) {
			PrivateKey key = (PrivateKey) ks.getKey(c[0], null);
			assertTrue(key instanceof DnieKey);
			for (String digest : new String[] { "NONE", "SHA256" }) {
				Signature signer = Signature.getInstance(digest + "with" + c[1]);
				signer.initSign(key);
				// Signature.getInstance picks a provider lazily, so the provider is only known
				// after initSign; it must be DnieProvider for a DnieKey.
				assertTrue(signer.getProvider() instanceof DnieProvider);
				Signature verifier = Signature.getInstance(digest + "with" + c[1]);
				verifier.initVerify(ks.getCertificate(c[0]));
				// the second message on the same signer, with no new initSign, is signed alone
				for (int i = 0; i < 2; i++) {
					// One PIN per signature: each sign asks for the PIN again, and the final check
					// counts eight dialogs.
					pins.add("1234abcd");
					signer.update(data);
					byte[] signature = signer.sign();
					// A JCA verify resets the verifier to its initVerify state, so the same
					// verifier can take the second message.
					verifier.update(data);
					assertTrue(c[0] + " " + digest + " " + i, verifier.verify(signature));
				}
			}
		}
		// Eight dialogs, all showing -1, means every signature asked once and no PIN was ever
		// rejected.
		assertEquals(Collections.nCopies(8, -1), shownTries);
	}

	@Test
	public void ecdsaHashLongerThanTheOrderIsCutToTheOrderLength() throws Exception {
		// adjustToOrder is private, so it is reached through reflection with its exact parameter
		// types.
		Method adjust = DnieECDSASignatureSpi.class.getDeclaredMethod("adjustToOrder", ECParameterSpec.class, byte[].class);
		adjust.setAccessible(true);
		AlgorithmParameters p256 = AlgorithmParameters.getInstance("EC");
		p256.init(new ECGenParameterSpec("secp256r1"));
		ECParameterSpec spec = p256.getParameterSpec(ECParameterSpec.class);
		// Both inputs are 64 bytes, the size of a SHA-512 hash. high is all 0xF0, a value above
		// the P-256 order. low is zero except byte 31, so its first 32 bytes are 0…01. Both must
		// come back as their leftmost 32 bytes (the order is 256 bits), truncated and not reduced
		// modulo the order.
		byte[] high = new byte[64], low = new byte[64];
		Arrays.fill(high, (byte) 0xF0);
		low[31] = 1;
		for (byte[] sha512 : new byte[][] { high, low }) {
			assertArrayEquals(Arrays.copyOf(sha512, 32), (byte[]) adjust.invoke(new DnieECDSASignatureSpi.Sha512(), spec, sha512));
		}
	}

	@Test
	public void aResponseOf61xxIsCompletedWithGetResponse() throws Exception {
		// Under ISO 7816, a 61xx status word says that xx more bytes wait. Every command except
		// GET RESPONSE (INS C0) gets 6104 here, and GET RESPONSE gets four data bytes plus 9000.
		CardConnection conn = c -> new ResponseAPDU(Hex.decode(c.getINS() == 0xC0 ? "01020304" + "9000" : "6104"));
		ApduCommand select = ApduCommand.create(new CommandAPDU(0x00, 0xA4, 0x08, 0x00, new byte[] { 0x2F, 0x03 }, 256), "select");
		select.transmit(conn);
		// The data can only be present if transmit followed the 6104 with a GET RESPONSE; the
		// status word is not part of getResponse.
		assertEquals("01020304", Hex.toHexString(select.getResponse()));
	}

	@Test
	public void mseSetAtSendsTheChatOfItsRole() throws Exception {
		// Collects each command's data field, in the order sent.
		List<byte[]> sent = new ArrayList<>();
		CardConnection conn = c -> {
			sent.add(c.getData());
			return new ResponseAPDU(Hex.decode("9000"));
		};
		// IS first then AT, so sent index 0 belongs to IS and index 1 to AT.
		for (CertificateRole role : new CertificateRole[] { CertificateRole.IS, CertificateRole.AT }) {
			MseSetAtCommand mse = new MseSetAtCommand(MseSetAtCommand.AuthMode.PACE);
			mse.setChatTemplate(role);
			mse.transmit(conn);
		}
		// after the role's OID, its rights (53): one byte for an inspection system, five for an authentication terminal
		assertTrue(Hex.toHexString(sent.get(0)).endsWith("0201" + "530123"));
		assertTrue(Hex.toHexString(sent.get(1)).endsWith("0202" + "53050002ffffff"));
	}

	@Test
	public void aCardLostRightAfterPaceIsNotTakenForARead() throws Exception {
		SoftCard card = ShadowCardIsoDep.card("tcfnmt.properties");
		card.reset();
		// The command that clears the field is still forwarded, so it gets its answer. Each
		// command after it finds the field null.
		ShadowCardIsoDep.field = apdu -> {
			if (apdu[0] == 0x00 && apdu[1] == (byte) 0x86) {
				ShadowCardIsoDep.field = null; // the last PACE step is answered, then the card leaves
			}
			return card.transceive(apdu);
		};
		try {
			// The load must fail with IOCardException, not finish as if the card's files were
			// read.
			KeyStore.getInstance("DNIeKS").load(DnieLoadParameter.getBuilder(new String[] { "654321" }, ShadowCardIsoDep.tag()).build());
			fail("A card read with the card gone");
		}
		catch (IOCardException expected) {
			// the app shows the card was lost
		}
	}

	@Test
	public void paceRejectsAWrongCanAndTheNextCanIsTried() throws Exception {
		SoftCard card = ShadowCardIsoDep.card("dnie.properties");
		try {
			// With only a wrong CAN to try, the load fails with InvalidCanException.
			load(KeyStore.getInstance("DNIeKS"), card, "111111");
			fail("PACE with a wrong CAN");
		}
		catch (InvalidCanException expected) {
			// the card answered 6300 to the terminal's token
		}
		// The same card loaded again with a wrong CAN first: the second CAN is tried and reported
		// as the one selected.
		assertEquals("123456", load(KeyStore.getInstance("DNIeKS"), card, "111111", "123456").getSelectedCan());
	}

	@Test
	public void secureMessagingRejectsAResponseWithABadMac() throws Exception {
		SoftCard card = ShadowCardIsoDep.card("dnie.properties");
		boolean[] tamper = { false };
		card.reset();
		ShadowCardIsoDep.field = apdu -> {
			byte[] r = card.transceive(apdu);
			if (tamper[0]) {
				// Flips the lowest bit of the last byte before the two-byte status word. It
				// changes the array returned by transceive in place.
				r[r.length - 3] ^= 1;
			}
			return r;
		};
		ApduConnection conn = new ApduConnection(ShadowCardIsoDep.tag());
		// PACE is opened directly on this connection with the CAN, so the transmits below go
		// through secure messaging.
		PaceChannel.open(conn, "123456");
		CommandAPDU select = new CommandAPDU(0x00, 0xA4, 0x08, 0x00, new byte[] { 0x2F, 0x03 }, 256);
		// The untampered select must pass first, showing that the channel itself works before the
		// response is altered.
		assertEquals(0x9000, conn.transmit(select).getSW());
		tamper[0] = true;
		try {
			conn.transmit(select);
			fail("A response with a wrong MAC was accepted");
		}
		catch (SecureMessagingChecksumException expected) {
			// checksum error
		}
	}

	@Test
	public void wrongPinsCountDownUntilTheCardLocks() throws Exception {
		// This card is built here and used for both loads below.
		SoftCard card = new SoftCard(new File("stubs/cards/dnie.properties"));
		KeyStore ks = KeyStore.getInstance("DNIeKS");
		load(ks, card, "123456");
		PrivateKey key = (PrivateKey) ks.getKey("CertFirmaDigital", null);
		Signature signer = Signature.getInstance("SHA256withRSA");
		// A wrong PIN then the right one: the dialogs show -1, then 2.
		pins.addAll(Arrays.asList("0000", "1234abcd"));
		signer.initSign(key);
		signer.update(new byte[] { 1 });
		signer.sign();
		// Three wrong PINs: the dialogs show -1, 2 and 1, and the third failure locks the PIN.
		pins.addAll(Arrays.asList("1111", "2222", "3333"));
		try {
			signer.initSign(key);
			signer.update(new byte[] { 1 });
			signer.sign();
			fail("Signed with wrong PINs");
		}
		catch (AuthenticationModeLockedException expected) {
			// the third wrong PIN blocks it
		}
		assertEquals(Arrays.asList(-1, 2, -1, 2, 1), shownTries);
		// Loading still works on the locked card. Only the later data group read throws.
		DnieLoadParameter p = load(KeyStore.getInstance("DNIeKS"), card, "123456");
		try {
			p.getMrtdCardInfo().getDataGroup1();
			fail("Data read from a card with its PIN blocked");
		}
		catch (AuthenticationModeLockedException expected) {
			// the app shows "PIN bloqueado" after reading the certificates
		}
	}

	@Test
	public void cdfLabelsOrCertificateNamesGiveTheAliasesAndTheFnmtMarkTheCardClass() throws Exception {
		// Kept in sorted order to match the sorted alias list read from the store.
		List<String> aliases = Arrays.asList("CertAutenticacion", "CertECDSA", "CertFirmaDigital");
		KeyStore dnie = KeyStore.getInstance("DNIeKS");
		DnieLoadParameter p = load(dnie, ShadowCardIsoDep.card("dnie.properties"), "123456");
		assertFalse(p.getMrtdCardInfo() instanceof TcFnmtCard);
		List<String> found = Collections.list(dnie.aliases());
		Collections.sort(found);
		assertEquals(aliases, found);
		X509Certificate[] chain = (X509Certificate[]) dnie.getCertificateChain("CertAutenticacion");
		// The certificate followed by its issuing CA.
		assertEquals(2, chain.length);
		assertTrue(chain[1].getSubjectX500Principal().getName().contains("CN=AC DNIE TEST 001"));
		// X500Principal.getName gives RFC 2253 form, where a comma inside a value is escaped as
		// "\,".
		assertTrue(chain[0].getSubjectX500Principal().getName().contains("GARCIA LOPEZ\\, JUAN (AUTENTICACION)"));

		KeyStore tc = KeyStore.getInstance("DNIeKS");
		p = load(tc, ShadowCardIsoDep.card("tcfnmt.properties"), "654321");
		assertTrue(p.getMrtdCardInfo() instanceof TcFnmtCard);
		found = Collections.list(tc.aliases());
		Collections.sort(found);
		assertEquals(aliases, found);
		assertEquals(2, tc.getCertificateChain("CertAutenticacion").length);
		// Data group 1 gives the name without the accent, while data group 13 gives it with the
		// accent.
		assertEquals("MARIA", p.getMrtdCardInfo().getDataGroup1().getName());
		assertEquals("MARÍA", p.getMrtdCardInfo().getDataGroup13().getName());
		// This card's PIN differs from the DNIe card's, so the dialog must answer with it.
		pins.add("pin5678");
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign((PrivateKey) tc.getKey("CertFirmaDigital", null));
		signer.update(new byte[] { 1 });
		byte[] signature = signer.sign();
		signer = Signature.getInstance("SHA256withRSA");
		signer.initVerify(tc.getCertificate("CertFirmaDigital"));
		signer.update(new byte[] { 1 });
		assertTrue(signer.verify(signature));
	}
}

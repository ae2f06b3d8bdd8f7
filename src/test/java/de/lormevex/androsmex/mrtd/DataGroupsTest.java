/*
 * Builds data groups with the tlv and text helpers, checks the fields DG1_Dnie, DG11, DG2 and DG13
 * parse out, then checks malformed input throws IllegalArgumentException.
 */
package de.lormevex.androsmex.mrtd;

import static com.belbelor.ActivityDocsSentTest.MRZ;
import static com.belbelor.ActivityDocsSentTest.text;
import static com.belbelor.ActivityDocsSentTest.tlv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;

/** MRZ and TLV parsing of the data groups the screens show. */
public class DataGroupsTest {

	/**
	 * Fails unless the parse throws IllegalArgumentException; any other exception escapes and
	 * fails the test.
	 */
	private static void rejected(Runnable parse) {
		try {
			parse.run();
			fail("accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void parsesMrzAndTlvEdgeCasesAndRejectsBadData() {
		// TD1 of the DNIe, NIF in the optional data, '<' fillers, padding after the file.
		byte[] dg1 = tlv(0x61, tlv(0x5F1F, text(MRZ.replace("CARMEN<<<<<", "CARMEN<ANA<"))));
		// The 16 trailing zero bytes after the outer TLV must be ignored by the parser.
		DG1_Dnie id = new DG1_Dnie(Arrays.copyOf(dg1, dg1.length + 16));
		assertEquals("ID", id.getDocType());
		assertEquals("BAA000589", id.getDocNumber());
		assertEquals("99999999R", id.getOptData());
		assertEquals("ESPANOLA ESPANOLA", id.getSurname());
		// The '<' between given names becomes a space and the trailing fillers are dropped.
		assertEquals("CARMEN ANA", id.getName());
		assertEquals("800101", id.getDateOfBirth());
		assertEquals("310602", id.getDateOfExpiry());
		assertEquals("F", id.getSex());
		assertEquals("ESP", id.getNationality());
		// TD3 passport.
		DG1_Dnie passport = new DG1_Dnie(tlv(0x61, tlv(0x5F1F, text("P<ESPGARCIA<<ANA<<<<<<<<<<<<<<<<<<<<<<<<<<<<"
				+ "PAB1234561ESP8001014F3106028<<<<<<<<<<<<<<02"))));
		assertEquals("P", passport.getDocType());
		assertEquals("PAB123456", passport.getDocNumber());
		assertEquals("GARCIA", passport.getSurname());
		assertEquals("310602", passport.getDateOfExpiry());

		// Long lengths: DG11 with an 81 length, DG2 with 82 lengths around its image.
		String street = "AVENIDA DE LA CONSTITUCION ESPANOLA DE MIL NOVECIENTOS SETENTA Y OCHO NUMERO 1 PISO 2 BLOQUE 3 ESCALERA IZQUIERDA<TORREJON DE ARDOZ<MADRID";
		DG11 dg11 = new DG11(tlv(0x6B, tlv(0x5C, new byte[] {0x5F, 0x10, 0x5F, 0x42}), tlv(0x5F10, text("99999999R")), tlv(0x5F42, text(street))));
		assertEquals("99999999R", dg11.getPersonalNumber());
		// getAddress counts the '<'-separated parts from 1, so 2 is the town; 4 is past the three
		// parts and yields "".
		assertEquals("TORREJON DE ARDOZ", dg11.getAddress(2));
		assertEquals("", dg11.getAddress(4));
		byte[] image = new byte[300];
		Arrays.fill(image, (byte) 7);
		// A 14-byte header starting "FAC\0", a 20-byte block, 12 more bytes, then the image; only
		// the trailing 300 bytes must come back.
		byte[] record = new byte[14 + 20 + 12 + image.length];
		System.arraycopy(new byte[] {'F', 'A', 'C', 0}, 0, record, 0, 4);
		// Bytes 16 and 17 hold 20 + 12 + 300 = 332 = 0x014C, big-endian.
		record[14 + 2] = (byte) ((20 + 12 + image.length) >> 8);
		record[14 + 3] = (byte) (20 + 12 + image.length);
		System.arraycopy(image, 0, record, record.length - image.length, image.length);
		byte[] dg2 = tlv(0x75, tlv(0x7F61, new byte[] {2, 1, 1}, tlv(0x7F60, tlv(0xA1, new byte[] {(byte) 0x80, 2, 1, 1}), tlv(0x5F2E, record))));
		assertArrayEquals(image, new DG2(dg2).getImageBytes());

		DG13 dg13 = new DG13(tlv(0x6D, tlv(0x81, text("CARMEN")), tlv(0x88, text("?")), tlv(0x84, text("99999999-R")), tlv(0x87, text("MADRID"))));
		assertEquals("99999999-R", dg13.getPersonalNumber());
		assertEquals("MADRID", dg13.getActualProvince());
		assertEquals("", dg13.getActualAddress());

		// Truncated or malformed data is rejected.
		rejected(() -> new DG1_Dnie(Arrays.copyOf(dg1, dg1.length - 1)));
		// The MRZ is one character short.
		rejected(() -> new DG1_Dnie(tlv(0x61, tlv(0x5F1F, text(MRZ.substring(1))))));
		// Wrong outer tag, 0x6B instead of 0x61.
		rejected(() -> new DG1_Dnie(tlv(0x6B, tlv(0x5F1F, text(MRZ)))));
		// Cut inside the headers.
		rejected(() -> new DG2(Arrays.copyOf(dg2, 3)));
		// 0x82 announces a two-byte length but only one byte follows.
		rejected(() -> new DG11(new byte[] {0x6B, (byte) 0x82, 0x01}));
		// 0x80, the indefinite length form, is refused.
		rejected(() -> new DG11(new byte[] {0x6B, (byte) 0x80, 0x00, 0x00}));
		// The 0x81 field claims 5 bytes but only one is there.
		rejected(() -> new DG13(new byte[] {0x6D, 0x03, (byte) 0x81, 0x05, 'A'}));
	}
}

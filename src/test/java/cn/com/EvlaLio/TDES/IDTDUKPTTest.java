/*
 * Tests DUKPT_Decryption, which decrypts the data array in place and returns a boolean, in TDES
 * mode 1 with an 8-byte IV and AES mode 2 with a 16-byte IV, and printHexString, whose console
 * output is captured.
 */
package cn.com.EvlaLio.TDES;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HexFormat;

import org.junit.Test;

public class IDTDUKPTTest {
	static final byte[] BDK = HexFormat.of().parseHex("0123456789ABCDEFFEDCBA9876543210");
	static final String KSN = "FFFF9876543210E1A2B0";
	static final String TRACK2 = ";4111111111111111=2512101?";

	// Ciphertexts of TRACK2 cut from ../shared/mkframe.py frames (--t2 only, with and without --aes).
	@Test
	public void decryptsInPlaceByTdesAndAes() {
		byte[] tdes = HexFormat.of().parseHex("0EB8AA970EE57353FAF8812E3A3CF4722C1522A0C71E4D82F2F17AF3CA0EA96E");
		assertTrue(new IDTDUKPT().DUKPT_Decryption(BDK, HexFormat.of().parseHex(KSN), tdes, new byte[8], 1));
		// The 32 decrypted bytes hold the 26 track characters and then padding, so only the first
		// TRACK2.length() bytes are compared.
		assertEquals(TRACK2, new String(tdes, 0, TRACK2.length()));

		byte[] aes = HexFormat.of().parseHex("60790B4ABED93DF72FC1B3BDF17241BB9E9A28136140ED25EEC48C35C49298DA");
		assertTrue(new IDTDUKPT().DUKPT_Decryption(BDK, HexFormat.of().parseHex(KSN), aes, new byte[16], 2));
		assertEquals(TRACK2, new String(aes, 0, TRACK2.length()));
	}

	@Test
	public void zeroCounterFailsAndEmptyDataPasses() {
		byte[] data = new byte[8];
		// This is KSN with the low 21 bits of its last three bytes cleared (E1A2B0 becomes
		// E00000), and the call returns false.
		assertFalse(new IDTDUKPT().DUKPT_Decryption(BDK, HexFormat.of().parseHex("FFFF9876543210E00000"), data, new byte[8], 1));
		// Empty data still returns true.
		assertTrue(new IDTDUKPT().DUKPT_Decryption(BDK, HexFormat.of().parseHex(KSN), new byte[0], new byte[8], 1));
	}

	@Test
	public void printsHexEightToALine() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush puts each print into the buffer, and the finally block restores System.out for
		// later tests.
		System.setOut(new PrintStream(printed, true));
		try {
			IDTDUKPT.printHexString(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xAB });
		} finally {
			System.setOut(out);
		}
		// Each byte prints as a space and two uppercase hex digits, with a line break after the
		// eighth byte but none after the last.
		assertEquals(" 01 02 03 04 05 06 07 08" + System.lineSeparator() + " AB", printed.toString());
	}
}

/*
 * Checks getCreditCard from a reader frame and a hex BDK string through to the CreditCardInfo
 * getters. The cases are TDES and AES frames, plain frames, a non-ISO card, and the exception
 * class raised by each bad key, bad frame or failed decryption. Every test goes through decode,
 * which makes a new SwipeDataInterface per call. The shared static frames are cloned before any
 * byte changes, so other tests see them intact.
 */
package cn.com.EvlaLio.TDES;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

// Frames made by ../shared/mkframe.py with the ANSI test BDK and KSN FFFF9876543210E1A2B0.
public class SwipeDataInterfaceTest {
	/**
	 * The BDK goes in as a hex string, and its length and characters are checked (see
	 * refusesBadInput).
	 */
	static final String BDK = "0123456789ABCDEFFEDCBA9876543210";
	// --t1 '%B4111111111111111^DOE/JOHN^2512101?' --t2 ';4111111111111111=2512101?'
	static final byte[] TDES_FRAME = HexFormat.of().parseHex("0297008000241A00038325423431313131312A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A3B343131313131312A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A268FAD3E0D70E946940BDDE6EF0134EB252DE8A184952E36D77074B67F58648CB786F3C410A9A7A90EB8AA970EE57353FAF8812E3A3CF4722C1522A0C71E4D82F2F17AF3CA0EA96EFFFF9876543210E1A2B0");
	// --aes --serial --hashes 3 --t1 '%B5454545454545454^ROE/JANE Q^2811201123?' --t2 ';5454545454545454=28112011234567?'
	static final byte[] AES_FRAME = HexFormat.of().parseHex("02ED008000292100939B25423534353435342A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A3B353435343534352A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A2A4A2AD8CB739C87B7D01DFBEF23820083A15780368C7C9FC5A60597671BEE3E082286A1D54FCD4DD0E21D65B17C6094570FA0399CE1F26B2883C49A15EB7F2D18C567683DE4FE23FEE25766CEF5C18F4892072DEE83776C34A9A6BC89643753773031323334353637383911111111111111111111111111111111111111111111111111111111111111111111111111111111FFFF9876543210E1A2B0");

	@Test
	public void decodesTdesFrame() throws Exception {
		CreditCardInfo c = decode(TDES_FRAME, BDK);
		assertEquals("4111111111111111", c.getCreditCardNumber());
		assertEquals("DOE/JOHN", c.getCreditCardHolderName());
		assertEquals("12", c.getCreditExpiryMonth());
		assertEquals("25", c.getCreditExpiryYear());
		assertEquals("visa", c.getCreditCardType());
		assertEquals("FFFF9876543210E1A2B0", c.getCreditCardKSN());
		// Raw track getters return the whole decrypted track, sentinels included.
		assertEquals("%B4111111111111111^DOE/JOHN^2512101?", c.getCreditCardTrack1());
		assertEquals(";4111111111111111=2512101?", c.getCreditCardTrack2());
		// A frame without track 3 gives an empty string, not an exception.
		assertEquals("", c.getCreditCardTrack3());
	}

	@Test
	public void decodesAesFrameWithSerialAndHashes() throws Exception {
		CreditCardInfo c = decode(AES_FRAME, BDK);
		assertEquals("5454545454545454", c.getCreditCardNumber());
		assertEquals("ROE/JANE Q", c.getCreditCardHolderName());
		// "2811" gives year 28 and month 11, the same YYMM order as "2512" in the TDES frame.
		assertEquals("11", c.getCreditExpiryMonth());
		assertEquals("28", c.getCreditExpiryYear());
		assertEquals("masterCard", c.getCreditCardType());
		assertEquals("FFFF9876543210E1A2B0", c.getCreditCardKSN());
		assertEquals("%B5454545454545454^ROE/JANE Q^2811201123?", c.getCreditCardTrack1());
		assertEquals(";5454545454545454=28112011234567?", c.getCreditCardTrack2());
	}

	@Test
	public void decodesPlainFrames() throws Exception {
		// --plain --t2 ';6011000990139424=27031011234567890?'
		CreditCardInfo c = decode(HexFormat.of().parseHex("020000800000240002003B363031313030303939303133393432343D32373033313031313233343536373839303F"), BDK);
		assertEquals(";6011000990139424=27031011234567890?", c.getCreditCardTrack2());
		assertEquals("6011000990139424", c.getCreditCardNumber());
		assertEquals("03", c.getCreditExpiryMonth());
		assertEquals("27", c.getCreditExpiryYear());
		// Track 2 has no name field, so without track 1 this getter throws instead of returning
		// empty.
		assertThrows(InvalidNameException.class, c::getCreditCardHolderName);

		// the same with --t1 '%B6011000990139424^DOE/JOHN^2703101?' --t3 ';9876543210?'
		c = decode(HexFormat.of().parseHex("020000800024240C07002542363031313030303939303133393432345E444F452F4A4F484E5E323730333130313F3B363031313030303939303133393432343D32373033313031313233343536373839303F3B393837363534333231303F"), BDK);
		assertEquals("%B6011000990139424^DOE/JOHN^2703101?", c.getCreditCardTrack1());
		assertEquals(";9876543210?", c.getCreditCardTrack3());
		assertEquals("6011000990139424", c.getCreditCardNumber());
		assertEquals("DOE/JOHN", c.getCreditCardHolderName());
		assertEquals("03", c.getCreditExpiryMonth());
		assertEquals("27", c.getCreditExpiryYear());
	}

	@Test
	public void nonIsoCardHidesCardFields() throws Exception {
		byte[] frame = TDES_FRAME.clone();
		// Byte 3 set to 0x01 makes the decoder treat the card as non-ISO.
		frame[3] = 0x01;
		CreditCardInfo c = decode(frame, BDK);
		assertThrows(NonISOCardException.class, c::getCreditCardNumber);
		assertThrows(NonISOCardException.class, c::getCreditCardHolderName);
		assertThrows(NonISOCardException.class, c::getCreditCardType);
		assertThrows(NonISOCardException.class, c::getCreditExpiryMonth);
		assertThrows(NonISOCardException.class, c::getCreditExpiryYear);
		// Only the parsed card fields are withheld; the KSN and the raw tracks are still returned.
		assertEquals("FFFF9876543210E1A2B0", c.getCreditCardKSN());
		assertEquals("%B4111111111111111^DOE/JOHN^2512101?", c.getCreditCardTrack1());
		assertEquals(";4111111111111111=2512101?", c.getCreditCardTrack2());
	}

	@Test
	public void refusesBadInput() throws Exception {
		// A 31-character key and a key with non-hex characters are both refused as a bad key.
		assertThrows(InvalidDecryptionKeyException.class, () -> decode(TDES_FRAME, BDK.substring(1)));
		assertThrows(InvalidDecryptionKeyException.class, () -> decode(TDES_FRAME, "ZZ" + BDK.substring(2)));

		// Frames cut to 9 or 40 bytes, frames one byte short, and a first byte of 0x03 where the
		// frame has 0x02 are all rejected as invalid data.
		assertThrows(InvalidDataException.class, () -> decode(Arrays.copyOf(TDES_FRAME, 9), BDK));
		byte[] frame = TDES_FRAME.clone();
		frame[0] = 0x03;
		assertThrows(InvalidDataException.class, () -> decode(frame, BDK));
		assertThrows(InvalidDataException.class, () -> decode(Arrays.copyOf(TDES_FRAME, 40), BDK));
		assertThrows(InvalidDataException.class, () -> decode(Arrays.copyOf(TDES_FRAME, TDES_FRAME.length - 1), BDK));
		byte[] noKsn = TDES_FRAME.clone();
		// Clearing only the top bit of byte 9 is also enough for the frame to be refused.
		noKsn[9] &= 0x7F;
		assertThrows(InvalidDataException.class, () -> decode(noKsn, BDK));

		byte[] zeroCounter = TDES_FRAME.clone();
		int n = zeroCounter.length;
		// The frame ends with the KSN, so keeping the top three bits of the third-last byte and
		// zeroing the last two clears the KSN's low 21 bits, as in IDTDUKPTTest.
		zeroCounter[n - 3] &= (byte) 0xE0;
		zeroCounter[n - 2] = 0;
		zeroCounter[n - 1] = 0;
		// A well-formed frame that fails to decrypt is UnknownDecryptionException, not a key or
		// data error. That holds for this zeroed field and for the valid but wrong BDK on the next
		// line.
		assertThrows(UnknownDecryptionException.class, () -> decode(zeroCounter, BDK));
		assertThrows(UnknownDecryptionException.class, () -> decode(TDES_FRAME, "00112233445566778899AABBCCDDEEFF"));
	}

	private static CreditCardInfo decode(byte[] frame, String bdk) throws Exception {
		return new SwipeDataInterface().getCreditCard(frame, bdk);
	}
}

/*
 * Tests the four track parsers of PostCardDataParse. Each parser returns true or false and, on
 * success, fills the public string fields the asserts read, so each case starts from a new parser.
 */
package cn.com.EvlaLio.TDES;

import static org.junit.Assert.*;

import org.junit.Test;

public class PostCardDataParseTest {

	@Test
	public void parsesTrack1() {
		PostCardDataParse p = new PostCardDataParse();
		// The name splits at '/'. Surname and suffix are on the left, and first name, middle
		// initial and, after the '.', title are on the right. "2512" gives year 25 then month 12,
		// followed by service code 101 and discretionary data.
		assertTrue(p.parseTrack1("%B4111111111111111^DOE JR/JOHN Q.MR^2512101123456?".getBytes()));
		assertEquals("4111111111111111", p.accountNumber);
		assertEquals("DOE JR/JOHN Q.MR", p.cardHolderName);
		assertEquals("DOE", p.surname);
		assertEquals("JR", p.suffix);
		assertEquals("JOHN", p.firstName);
		assertEquals("Q", p.middleInitial);
		assertEquals("MR", p.title);
		assertEquals("25", p.expirationYear);
		assertEquals("12", p.expirationMonth);
		assertEquals("101", p.serviceCode);
		assertEquals("411111", p.firstCardNum);
		assertEquals("1111", p.lastCardNum);
		// One '*' stands for each digit but the last four.
		assertEquals("************1111", p.redactedNum);
		assertEquals("123456", p.track1DiscretionaryData);

		p = new PostCardDataParse();
		// With no '/', the words are read as first name, middle initial, surname, suffix.
		assertTrue(p.parseTrack1("%B5454545454545454^JOHN Q DOE JR^2811201?".getBytes()));
		assertEquals("DOE", p.surname);
		assertEquals("JR", p.suffix);
		assertEquals("JOHN", p.firstName);
		assertEquals("Q", p.middleInitial);
		assertEquals("5454545454545454", p.accountNumber);

		// without the sentinels the second pattern still reads it
		p = new PostCardDataParse();
		assertTrue(p.parseTrack1("B4111111111111111^DOE/JOHN^2512101".getBytes()));
		assertEquals("4111111111111111", p.accountNumber);
		assertEquals("JOHN", p.firstName);
	}

	@Test
	public void refusesNullTrack1AndShortAccount() {
		assertFalse(new PostCardDataParse().parseTrack1(null));
		// An 11-digit account number is refused.
		assertFalse(new PostCardDataParse().parseTrack1("%B41111111111^DOE/JOHN^2512101?".getBytes()));
	}

	@Test
	public void parsesTrack2AndItsCvvField() {
		PostCardDataParse p = new PostCardDataParse();
		assertTrue(p.parseTrack2(";4111111111111111=25121011234567890?".getBytes()));
		assertEquals("4111111111111111", p.accountNumber);
		assertEquals("25", p.expirationYear);
		assertEquals("12", p.expirationMonth);
		assertEquals("101", p.serviceCode);
		assertEquals("1234567890", p.track2DiscretionaryData);
		// The CVV is the sixth to eighth characters of the discretionary data "1234567890".
		assertEquals("678", p.strCVV);
		assertEquals("************1111", p.redactedNum);
		// An 8-digit account number is refused.
		assertFalse(new PostCardDataParse().parseTrack2(";41111111=2512101?".getBytes()));
	}

	@Test
	public void parsesAamvaTrack1Name() {
		PostCardDataParse p = new PostCardDataParse();
		assertTrue(p.parseAAMVATrack1("%CAANYTOWN^DOE$JOHN$Q^123 MAIN ST^?".getBytes()));
		// Each '$'-separated part is followed by a space, so the name ends with one.
		assertEquals("DOE JOHN Q ", p.cardHolderName);
		// no '^' or '/' to find the name by
		assertFalse(new PostCardDataParse().parseAAMVATrack1("%CAANYTOWN DOE JOHN Q 123 MAIN ST?".getBytes()));
	}

	@Test
	public void parsesAamvaTrack2ExpiryAndMaskedId() {
		PostCardDataParse p = new PostCardDataParse();
		assertTrue(p.parseAAMVATrack2(";6360121234567890=2512197001011?".getBytes()));
		assertEquals("25", p.expirationYear);
		assertEquals("12", p.expirationMonth);
		// The first six of the 16 ID digits are dropped, and the other ten are masked but for the
		// last four.
		assertEquals("******7890", p.redactedNum);

		// an ID of more than 12 digits goes on into the data after the birth date
		p = new PostCardDataParse();
		assertTrue(p.parseAAMVATrack2(";6360121234567890123=251219700101456?".getBytes()));
		// The 13 digits after the first six, followed by the 456 after the birth date, make 16
		// digits, so twelve stars and 3456.
		assertEquals("************3456", p.redactedNum);
	}
}

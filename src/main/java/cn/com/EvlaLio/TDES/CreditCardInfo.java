/*
 * Holds card details as strings and returns them through getters. The number, holder name, type
 * and expiry getters first require cardISO to be true and throw NonISOCardException if it is not.
 * They then apply a length rule and throw an exception specific to that field when the rule fails.
 * The KSN and track getters return their strings with no checks. With the defaults of empty
 * strings and cardISO false, every checked getter throws NonISOCardException.
 */
package cn.com.EvlaLio.TDES;

import java.util.logging.Logger;

public class CreditCardInfo {
	Logger log = Logger.getLogger("CreditCardInfo");
	private boolean loaded = true;

	String cardHolderName = "";
	String expiryMonth = "";
	String expiryYear = "";
	String cardNumber = "";
	String cardType = "";
	String cardEncryptedType = "";
	String cardKSN = "";
	String cardTrack1 = "";
	String cardTrack2 = "";
	String cardTrack3 = "";
	boolean cardISO = false;

	public CreditCardInfo() {
	}

	public String getCreditCardNumber() throws NonISOCardException,
			InvalidCardNumberException {
		if (!cardISO)
			throw new NonISOCardException();
		// Numbers shorter than five characters are rejected, and that includes the empty default.
		if (cardNumber.length() < 5)
			throw new InvalidCardNumberException();
		return cardNumber;
	}
	
	public String getCreditCardHolderName() throws NonISOCardException,
			InvalidNameException {
		if (!cardISO)
			throw new NonISOCardException();
		if (cardHolderName.length() < 1)
			throw new InvalidNameException();
		return cardHolderName;
	}
	
	public String getCreditCardType() throws NonISOCardException,
			InvalidCardTypeException {
		if (!cardISO)
			throw new NonISOCardException();
		if (cardType.length() < 1)
			throw new InvalidCardTypeException();
		return cardType;
	}
	
	public String getCreditExpiryYear() throws NonISOCardException,
			InvalidExpiryYearException {
		if (!cardISO)
			throw new NonISOCardException();
		// The year must be exactly two characters, so "2025" fails while "25" passes.
		if (expiryYear.length() != 2)
			throw new InvalidExpiryYearException();
		return expiryYear;
	}

	public String getCreditExpiryMonth() throws NonISOCardException,
			InvalidExpiryMonthException {
		if (!cardISO)
			throw new NonISOCardException();
		if (expiryMonth.length() != 2)
			throw new InvalidExpiryMonthException();
		return expiryMonth;
	}

	public String getCreditCardKSN() {
		return cardKSN;
	}

	public String getCreditCardTrack1() {
		return cardTrack1;
	}

	public String getCreditCardTrack2() {
		return cardTrack2;
	}

	public String getCreditCardTrack3() {
		return cardTrack3;
	}
}

/*
 * Checked exception for a card number shorter than five characters.
 */
package cn.com.EvlaLio.TDES;

public class InvalidCardNumberException extends Exception {

	private static final long serialVersionUID = 1L;

}

/*
 * Checked exception for an expiry year that isn't exactly two characters.
 */
package cn.com.EvlaLio.TDES;

public class InvalidExpiryYearException extends Exception {

	private static final long serialVersionUID = 1L;

}

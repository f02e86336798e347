/*
 * Checked exception for an expiry month that isn't exactly two characters.
 */
package cn.com.EvlaLio.TDES;

public class InvalidExpiryMonthException extends Exception {

	private static final long serialVersionUID = 1L;

}

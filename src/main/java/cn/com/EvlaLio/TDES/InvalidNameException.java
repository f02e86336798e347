/*
 * Checked exception thrown when the card holder name is empty.
 */
package cn.com.EvlaLio.TDES;

public class InvalidNameException extends Exception {

	private static final long serialVersionUID = 1L;

}

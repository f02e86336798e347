/*
 * Checked exception thrown when the card type string is empty.
 */
package cn.com.EvlaLio.TDES;

public class InvalidCardTypeException extends Exception {
	
	public InvalidCardTypeException() {
		super();
	}

	private static final long serialVersionUID = 1L;
}

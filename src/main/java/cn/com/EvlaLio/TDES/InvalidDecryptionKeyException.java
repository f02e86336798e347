/*
 * Checked exception that adds only a fixed serialVersionUID to Exception.
 */
package cn.com.EvlaLio.TDES;

public class InvalidDecryptionKeyException extends Exception {

	private static final long serialVersionUID = 1L;

}

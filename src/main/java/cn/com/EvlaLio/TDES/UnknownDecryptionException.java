/*
 * Checked exception thrown when card track decryption or brand detection fails.
 */
package cn.com.EvlaLio.TDES;

public class UnknownDecryptionException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public UnknownDecryptionException() {
        super();
    }
}

/*
 * Checked exception thrown by the checked card getters while cardISO is false.
 */
package cn.com.EvlaLio.TDES;

public class NonISOCardException extends Exception {

	private static final long serialVersionUID = 1L;

}

package cn.com.EvlaLio.TDES;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and two-key triple DES in CBC mode, done by javax.crypto. ORX_Victor is the IV that every
 * call chains from.
 */
public class IDTDES {
	public static byte[] ORX_Victor = new byte[8];

	public void memxor(byte[] a, byte[] b, int len)
	{
		for (int i = 0; i < len; i++)
			a[i] ^= b[i];
	}

	/**
	 * flag 1 encrypts, 0 decrypts. An 8-byte key is single DES; a 16-byte key is K1,K2,K1 triple
	 * DES. data must be whole 8-byte blocks; the result is a new array of the same length.
	 */
	public byte[] DesEncrypt(byte[] key, byte[] data, int flag)
	{
		try {
			Cipher cipher;
			if (key.length == 8) {
				cipher = Cipher.getInstance("DES/CBC/NoPadding");
				cipher.init(flag == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
						new SecretKeySpec(key, "DES"), new IvParameterSpec(ORX_Victor));
			} else {
				byte[] key24 = new byte[24];
				System.arraycopy(key, 0, key24, 0, 16);
				System.arraycopy(key, 0, key24, 16, 8);
				cipher = Cipher.getInstance("DESede/CBC/NoPadding");
				cipher.init(flag == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
						new SecretKeySpec(key24, "DESede"), new IvParameterSpec(ORX_Victor));
			}
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

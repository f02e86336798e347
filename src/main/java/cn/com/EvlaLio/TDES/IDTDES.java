package cn.com.EvlaLio.TDES;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and two-key triple DES in CBC mode, done by javax.crypto. ORX_Victor is the IV that every
 * call uses.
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
			String algorithm = "DES";
			byte[] fullKey = key;
			if (key.length != 8) {
				algorithm = "DESede";
				fullKey = Arrays.copyOf(key, 24);
				System.arraycopy(key, 0, fullKey, 16, 8);
			}
			Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
			cipher.init(flag == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(fullKey, algorithm), new IvParameterSpec(ORX_Victor));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

package cn.com.EvlaLio.TDES;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode, done by javax.crypto. setIV and makeRoundKey come before each string call.
 */
public class IDTAES {
	private byte[] iv = new byte[16];
	private byte[] roundKey;

	public void setIV(byte[] iv)
	{
		System.arraycopy(iv, 0, this.iv, 0, 16);
	}

	public void makeRoundKey(byte[] key, int keyLen)
	{
		roundKey = new byte[keyLen];
		System.arraycopy(key, 0, roundKey, 0, keyLen);
	}

	public void encryptString(byte[] in, byte[] out, int len, int mode)
	{
		crypt(Cipher.ENCRYPT_MODE, in, out, len);
	}

	public void decryptString(byte[] in, byte[] out, int len, int mode)
	{
		crypt(Cipher.DECRYPT_MODE, in, out, len);
	}

	// mode 1 (CBC) is the only mode the callers use; in and out may be the same array.
	private void crypt(int opmode, byte[] in, byte[] out, int len)
	{
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(opmode, new SecretKeySpec(roundKey, "AES"), new IvParameterSpec(iv));
			byte[] result = cipher.doFinal(in, 0, len);
			System.arraycopy(result, 0, out, 0, len);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

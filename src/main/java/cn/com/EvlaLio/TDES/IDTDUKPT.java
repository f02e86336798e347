package cn.com.EvlaLio.TDES;

import java.util.Arrays;

public class IDTDUKPT {
	/**
	 * Each of the 21 slots holds 16 key bytes plus an LRC at index 16. The slot index is 20 minus
	 * the counter bit number.
	 */
	public class dukpt_type {
		public byte[][] future_key_reg;
		public byte[] initKSN= new byte[10];
		public int encrypt_ctr;
		
		public void init()
		{
			int i = 0, j = 0;
			
			future_key_reg = new byte[21][17];
			for(i=0; i<21; i++) {
					for(j=0; j<17; j++)
						future_key_reg[i][j] = 0;
			}
		}
	}

	private dukpt_type dukpt_key = new dukpt_type();	
	private int gkeysize = 16;
	private int gLRC = 16;

	private IDTDES lcDES = new IDTDES();
	private IDTAES lcAES = new IDTAES();

	/**
	 * Seeds slot 20 with the initial key and derives the other slots at counter 0. It then leaves
	 * encrypt_ctr at 1 with the KSN updated, and always returns 1.
	 */
	private int IDT_LoadInitKey(byte[] InitKey, byte[] InitKSN)
	{
		byte[] cryptoReg = new byte[20];

		int currKeyPtr = 20;
		
		dukpt_key.init();
		dukpt_key.encrypt_ctr = 0;

		//copy the init into offset 20 of future key reg
		System.arraycopy(InitKey,0,dukpt_key.future_key_reg[currKeyPtr],0,gkeysize);

		System.arraycopy(InitKSN,0,dukpt_key.initKSN,0,10);
			
		IDT_UpdateKSN(dukpt_key.encrypt_ctr, dukpt_key.initKSN);

		// 1048576 is bit 20. Shifting right each round fills one slot per bit, down to bit 0.
		IDT_PropogateKeys(cryptoReg, 1048576, currKeyPtr);
		//inc the encrypt_ctr by 1
		dukpt_key.encrypt_ctr++;
		IDT_UpdateKSN(dukpt_key.encrypt_ctr, dukpt_key.initKSN);

		return 1;

	}
	
	private void IDT_PropogateKeys(byte[] cryptoReg, long shiftReg, int currKeyPtr)
	{
        
		int fkeyRegL_inx = 0;
		int fkeyRegR_inx = 0;

		while (shiftReg > 0) {
			IDT_InitCryptoReg(cryptoReg, shiftReg, dukpt_key.initKSN);
            int posSR = IDT_GetSetBitPos(shiftReg);

			byte swap1 = (byte) (posSR % 2);
			fkeyRegL_inx  = 0;
			fkeyRegR_inx = 8;

			IDT_NonReversibleKeyGen(cryptoReg, dukpt_key.future_key_reg[currKeyPtr]);

            int posEC = IDT_GetSetBitPos(dukpt_key.encrypt_ctr);

			byte swap2 = (byte) (posEC % 2);
			if (dukpt_key.encrypt_ctr > 0)
				swap2 ^= 1;
			else
				swap2 = 0;

			if (swap2 > 0)
				swap1 ^= 1;
			// When the combined parity flag is set, the two result halves are stored swapped.
			if (swap1 > 0) {
				System.arraycopy(cryptoReg,0,dukpt_key.future_key_reg[posSR],fkeyRegR_inx,8);
				System.arraycopy(cryptoReg,8,dukpt_key.future_key_reg[posSR],fkeyRegL_inx,8);
			}
			else
				{ 
					System.arraycopy(cryptoReg,0,dukpt_key.future_key_reg[posSR],0,gkeysize);
				}
			// The LRC kept beside each key lets IDT_EncryptPIN tell a live slot from an erased
			// one.
			dukpt_key.future_key_reg[posSR][gLRC] = IDT_CalcLRC(cryptoReg);

			shiftReg = shiftReg >> 1;
		}
	}
	
	/**
	 * XOR of the first gkeysize bytes. If the only nonzero bytes are 0x0F and 0xF0, the result is
	 * 0xFF.
	 */
	private byte IDT_CalcLRC(byte[] TheKey)
	{
		int i = 0;
		byte aLRC = TheKey[0];

		for (i = 1; i <gkeysize; i++) {
			aLRC = (byte)((aLRC ^  TheKey[i])& 0xFF);
		}

		return aLRC;
	}
	
	private void IDT_NonReversibleKeyGen(byte[] cryptoReg, byte[] TheKey)
	{
		byte[] cr1 = new byte[8];
		byte[] cr2= new byte[8];
		byte[] keyL = new byte[8];
		byte[] keyR= new byte[8];
         
		byte[] cArray = new byte[gkeysize];
		  cArray[0] = (byte)0xC0;
		  cArray[1] = (byte)0xC0;
		  cArray[2] = (byte)0xC0;
		  cArray[3] = (byte)0xC0;

		  cArray[8] = (byte)0xC0;
		  cArray[9] = (byte)0xC0;
		  cArray[10] = (byte)0xC0;
		  cArray[11] = (byte)0xC0;

        byte[] crT;
		
		//split incoming cryptoReg into cr1 and cr2
		System.arraycopy(cryptoReg,0,cr1,0,8);
		System.arraycopy(cryptoReg,8,cr2,0,8);

		//split the incoming TheKey into keyL (Left key) and keyR (Right key)
		System.arraycopy(TheKey,0,keyL,0,8);
		System.arraycopy(TheKey,8,keyR,0,8);

		//apply algorithm to cr1 using keyL and keyR
		System.arraycopy(cr1,0,cr2,0,8);

		//xor cr2 with keyR
		lcDES.memxor(cr2, keyR, 8);

		//the result of the above is the right half of the new key
		crT = lcDES.DesEncrypt(keyL,cr2,1);
		System.arraycopy(crT,0,cr2,0,8);

		//xor with KeyR
		lcDES.memxor(cr2, keyR, 8);

		System.arraycopy(keyL,0,TheKey,0,8);
		System.arraycopy(keyR,0,TheKey,8,8);


		//xor key with "C" to vary the key
		lcDES.memxor(TheKey, cArray, gkeysize);

		//split the incoming TheKey into keyL (Left key) and keyR (Right key)
		System.arraycopy(TheKey,0,keyL,0,8);
		System.arraycopy(TheKey,8,keyR,0,8);

		//apply algorithm to cr1 using keyL and keyR
		
		//xor cr1 with keyR
		lcDES.memxor(cr1, keyR, 8);

		//the result of the above is the left half of the new key
		crT = lcDES.DesEncrypt(keyL,cr1,1);
		System.arraycopy(crT,0,cr1,0,8);

		//xor with KeyR
		lcDES.memxor(cr1, keyR, 8);
		
		System.arraycopy(cr1,0,cryptoReg,0,8);
		System.arraycopy(cr2,0,cryptoReg,8,8);
		
		return;
	}
	
	/**
	 * Returns 20 minus the index of the lowest set bit among the low 21 bits. For example, 4 gives
	 * 18, and 0 gives -1.
	 */
	private int IDT_GetSetBitPos(long reg)
	{
		int pos = 0;  
        long test_val = 1;
		  
		while((pos) < 21)
		{
			if( (reg & test_val) > 0)
			{
				return 20 - pos;
			}
			else
				pos++;
			test_val = test_val << 1;
		}
		return 20 - pos;
	}
	
	/**
	 * Bytes 0-7 become KSN bytes 2-9 ORed with the low 24 bits of shiftReg, which sit in bytes
	 * 5-7. Bytes 8-15 are left untouched.
	 */
	private void IDT_InitCryptoReg(byte[] cryptoReg, long shiftReg, byte[] ksnReg)
	{
		int i = 0;
		//create a buffer to store 3 bytes from shift reg and 8 bytes from KSN
		  
		byte[] buf1 = new byte[8];
		byte[] buf2 = new byte[8];

		for(i = 0; i < 3; i++)
		{
			  buf1[7-i] = (byte) ( (shiftReg  >> (8 * i)) & 0xFF );
		}
	
		//copy the 8 bytes from ksnReg starting at location 2 to buff2
		System.arraycopy(ksnReg,2,buf2,0,8);
	
		int tmp1=0,tmp2=0;
		//now do an or of buff1 and buff2 and put the result into cryptoReg
		for(i=0;i<8;i++) {
			
			  tmp1 = (buf1[i]) &0xff;
			  tmp2 = (buf2[i]) &0xff;
			
			  cryptoReg[i] = (byte)((tmp1 | tmp2) &0xFF );
			}
	}
	
	/**
	 * encCntr must fit in 21 bits, or its high bits spill into the kept top three bits of byte 7.
	 * For example, 0x012345 gives bytes 7-9 = (old&0xE0)|0x01, 0x23, 0x45.
	 */
	private void IDT_UpdateKSN(int encCntr, byte[] KsnReg)
	{
		//get the low byte and set it to index 9 in KsnReg
		  KsnReg[9] = (byte) (encCntr & 0xFF);

		//get the middle byte
		  KsnReg[8] = (byte) ((encCntr >> 8) & 0xFF );

		//get the high byte, keeping the top 3 bits of the KSN byte
		  KsnReg[7] = (byte) (KsnReg[7] & 0xE0);
		  KsnReg[7] = (byte)(KsnReg[7] | ((encCntr >> 16) & 0xFF)); 
	}

	
	public static void printHexString( byte[] b){
		String stmp;
		int i;
		for (i = 0; i< b.length; i++){
			stmp = Integer.toHexString(b[i] & 0xFF);
		    if(stmp.length() == 1) stmp = '0' + stmp;
		    System.out.print(" " + stmp.toUpperCase());
		    if((i + 1) % 8 == 0) System.out.println();
		}
	}

   /**
    * BKSN needs 8 bytes and BDK 16. The left half comes from BDK, the right half from BDK XORed
    * with the mask, each over the KSN with counter bits cleared. Always returns true.
    */
   private boolean GetIK(byte[] BKSN, byte[] BDK, byte[] BIK)
   {
      boolean bReturn = false;
      byte[] tmpKEY = new byte[8]; 
      byte[] TMP = new byte[gkeysize];
      byte[] resultData;

      byte[] toXO = new byte[gkeysize];
		  toXO[0] = (byte) 0xC0;
		  toXO[1] = (byte) 0xC0;
		  toXO[2] = (byte) 0xC0;
		  toXO[3] = (byte) 0xC0;

		  toXO[8] = (byte) 0xC0;
		  toXO[9] = (byte) 0xC0;
		  toXO[10] = (byte) 0xC0;
		  toXO[11] = (byte) 0xC0;

      System.arraycopy(BKSN, 0, tmpKEY, 0, 8);
      //              clear least significant 5 bits for the en/decrytion counter
      tmpKEY[7] = (byte)(tmpKEY[7] & (byte) 0xe0);

      resultData = lcDES.DesEncrypt(BDK, tmpKEY, 1);

      System.arraycopy(resultData, 0, BIK, 0, 8);

      GetXORKey(BDK, toXO, TMP, gkeysize);

      System.arraycopy(BKSN, 0, tmpKEY, 0, 8);
      //              clear least significant 5 bits for the en/decrytion counter
      tmpKEY[7] = (byte)(tmpKEY[7] & (byte) 0xe0);

      resultData = lcDES.DesEncrypt(TMP, tmpKEY, 1);

      System.arraycopy(resultData, 0, BIK, 8, 8);

      bReturn = true;
      return bReturn;
   }
   
   private void GetXORKey( byte[] BKey1, byte[] BKey2, byte[] BOutResult, int iLength)
   {
      for ( int loop = 0; loop < iLength; loop++)
      {
         BOutResult[loop] = (byte)(BKey1[loop] ^ BKey2[loop]);
      }
   }
 
   /**
    * ORX_Victor is static, so this IV is shared by every IDTDES user. m_Vector needs at least 8
    * bytes.
    */
   private void InitVectorValue(byte[] m_Vector)
   {
	   System.arraycopy(m_Vector,0,IDTDES.ORX_Victor,0,8);   
   }
	
	/**
	 * Decrypts m_EncryptData in place, and m_KSN is overwritten. Empty data returns true
	 * untouched, a zero counter returns false, and modes other than 1 or 2 return true with data
	 * unchanged.
	 */
	public boolean DUKPT_Decryption(byte[] Base_key, byte[] m_KSN, byte[] m_EncryptData, byte[] m_Vector, int m_encryptionMode)
	{
	
		int flag=0;
		if (m_EncryptData.length < 1)
			return true;
	
		// Get the 21-bit encryption counter out of the KSN
		int counter = (m_KSN[9] & 0xFF) + ((m_KSN[8] << 8) & 0xFFFF) + (((m_KSN[7] & 0x1f) << 16) & 0xFFFFFF);
		if (counter < 1)
			return false;
		byte[] m_ninitial_key = new byte[gkeysize];

		InitVectorValue(m_Vector);

		// Clearing the counter bits yields the base KSN that the initial key is derived from.
		m_KSN[8]=0x00;
		m_KSN[9]=0x00;
		m_KSN[7] = (byte) (m_KSN[7] & 0xE0);
		
		GetIK(m_KSN, Base_key, m_ninitial_key);

		byte[] m_cryptoKey = new byte[gkeysize];
	
		IDT_LoadInitKey(m_ninitial_key, m_KSN);
		//construct track key from InitKSn using counter value
		byte k=1;
		
		// Steps through counter prefixes from the highest set bit down, so 11 steps through 8, 10,
		// 11. The last step leaves the data key in m_cryptoKey.
		do {
			IDT_EncryptPIN(IDT_ChangeCounter(counter,k), m_KSN,	m_cryptoKey, (byte)0);
			k++;
		} while (k <= IDT_GetNumOfOnes(counter));

		//	decrypt data	
		byte[] tmp,KeyTmp;
		int len = m_EncryptData.length;
		int i1 = 0;
		KeyTmp = new byte[gkeysize];
		for (i1 = 0; i1 < gkeysize; i1++) {
			  KeyTmp[i1] = m_cryptoKey[i1];
			}
		
		if (m_encryptionMode == 1) {
			// des
			tmp = lcDES.DesEncrypt(KeyTmp,m_EncryptData,flag);
			System.arraycopy(tmp,0,m_EncryptData,0,len);
		} else if (m_encryptionMode == 2) {
			if(flag==1) {
				//encrypt
				lcAES.setIV(m_Vector);
				lcAES.makeRoundKey(KeyTmp, gkeysize);
				lcAES.encryptString(m_EncryptData,m_EncryptData, 16, 1);
			} else if(flag==0) {
				//decrypt
				lcAES.setIV(m_Vector);
				lcAES.makeRoundKey(KeyTmp, gkeysize);		
				lcAES.decryptString(m_EncryptData, m_EncryptData, len,1);
				}
			}
		return true;
	
	}								
								
	/**
	 * Keeps only the highest onebit set bits within bits 20..0. For example, (11, 2) gives 10.
	 */
	private int IDT_ChangeCounter(int encCntr, byte onebit)
	{
		int i = 0;
		byte numOfOnes = 0;
		long mask = 1048576L;
		long tmp_mask = mask;
		
		while ( (numOfOnes < onebit) && (i < 21) )
		{
			if(i!=0)
			{ 
				mask = mask >> 1;
				tmp_mask += mask;
			}
			
			if( (encCntr & mask) > 0)
			{
				numOfOnes++;
			}
			i++;
		}
		
		encCntr = encCntr & (int)tmp_mask;

		return encCntr;

	}

	/**
	 * Loads the slot for the lowest set bit of encrypt_counter and checks its LRC. It then applies
	 * the variant: 1 flips bytes 7 and 15; 0 flips bytes 5 and 13 and encrypts each half under the
	 * result; 2 flips bytes 6 and 14.
	 */
	private int IDT_EncryptPIN(int encrypt_counter, byte[] CurrKSN, byte[] CurrKey,	byte PinKey)
	{
		int position = -1;
		int currKeyPtr = -1;
		long shiftReg = 0;
		byte[] cryptoReg = new byte[16];

		// 2097152 is 2^21, one past the largest 21-bit counter.
		if( dukpt_key.encrypt_ctr > 2097152 )
			{
				// all keys have been used
				return -7;
			}
		while(true)
		{
				position = IDT_GetSetBitPos(encrypt_counter);
				shiftReg = IDT_SetBit(shiftReg, position);
				currKeyPtr = position;
				System.arraycopy(dukpt_key.future_key_reg[currKeyPtr],0,CurrKey,0,gkeysize);
				if(dukpt_key.future_key_reg[currKeyPtr][gLRC] == IDT_CalcLRC(CurrKey))
					break;
				dukpt_key.encrypt_ctr += shiftReg;
		}
		
		dukpt_key.encrypt_ctr = encrypt_counter;
		IDT_UpdateKSN(dukpt_key.encrypt_ctr, dukpt_key.initKSN);
			
		if(PinKey == 1) //PIN key variant
		{
				CurrKey[15] = (byte) (CurrKey[15] ^ 0xff);
				CurrKey[7] = (byte) (CurrKey[7] ^ 0xff);		
		}
		else if(PinKey == 0) //data key variant, then encrypted with itself
		{
				byte[] Key1 = new byte[gkeysize];
				CurrKey[13] = (byte)(CurrKey[13] ^ 0xff);
				CurrKey[5] = (byte)(CurrKey[5] ^ 0xff);
				int i = 0;
				for(i = 0; i < gkeysize; i++)
					  Key1[i] = CurrKey[i];	
				
				byte[] tmp1,tmp2;
				tmp2 = new byte[8];
				tmp1 = lcDES.DesEncrypt(Key1,CurrKey,1);
				System.arraycopy(tmp1,0,CurrKey,0,8);
				
				System.arraycopy(CurrKey,8,tmp2,0,8);				
				tmp1 = lcDES.DesEncrypt(Key1,tmp2,1);
				System.arraycopy(tmp1,0,CurrKey,8,8);
		}
		else if(PinKey == 2) //MAC key variant
		{
				CurrKey[14] = (byte) (CurrKey[14] ^ 0xff);
				CurrKey[6] = (byte) (CurrKey[6] ^ 0xff);
		}
		
		// The current KSN is copied out before new keys advance encrypt_ctr.
		System.arraycopy(dukpt_key.initKSN,0,CurrKSN,0,10);
		IDT_GenNewKeys(cryptoReg, shiftReg, currKeyPtr);

		return 1;
	}
	
	/**
	 * With fewer than 10 set bits, it derives keys for every lower bit and adds 1. Otherwise it
	 * adds the lowest set bit, skipping counters with more ones.
	 */
	private void IDT_GenNewKeys(byte[] cryptoReg, long shiftReg, int currKeyPtr)
	{
		byte numOfOnes = 0;
		  
		numOfOnes = (byte)IDT_GetNumOfOnes(dukpt_key.encrypt_ctr);

		if(numOfOnes < 10)
		{
			shiftReg = shiftReg >> 1;
			//propogate keys from current key ptr
			IDT_PropogateKeys(cryptoReg, shiftReg, currKeyPtr);
			Arrays.fill(dukpt_key.future_key_reg[currKeyPtr],(byte)0);
			// Erased key bytes XOR to 0, so an LRC of 0xFF never matches.
			dukpt_key.future_key_reg[currKeyPtr][gLRC] = (byte)0xFF;
			dukpt_key.encrypt_ctr = dukpt_key.encrypt_ctr + 1;
			IDT_UpdateKSN(dukpt_key.encrypt_ctr, dukpt_key.initKSN);
		}
		else
		{
			Arrays.fill(dukpt_key.future_key_reg[currKeyPtr],(byte)0);
			dukpt_key.future_key_reg[currKeyPtr][gLRC] = (byte)0xFF;
			dukpt_key.encrypt_ctr = (int) (dukpt_key.encrypt_ctr + shiftReg);
			IDT_UpdateKSN(dukpt_key.encrypt_ctr, dukpt_key.initKSN);
		}
	}
	
	/**
	 * Counts set bits among the low 21 only. For example, 11 gives 3.
	 */
	private int IDT_GetNumOfOnes(long encCntr)
	{
		 int i = 0;
		 int numOfOnes = 0;
		  
		 long mask = 1;

		 while(i < 21)
		 {
		 	 if( (encCntr & mask) > 0)
		  		numOfOnes++;
		 	 i++;
		  	 mask = mask << 1;
		 }
		 return numOfOnes;
	}
	
	/**
	 * Inverse of IDT_GetSetBitPos: pos 18 sets bit 2.
	 */
	private long  IDT_SetBit(long reg, int pos)
	{
		 long tmp = 1L << (20 - pos);
		 reg = reg | tmp;
			
		 return reg;
	}

}

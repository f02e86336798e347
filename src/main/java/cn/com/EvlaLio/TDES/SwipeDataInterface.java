/*
 * Decodes a card reader's swipe message into a CreditCardInfo. getCreditCard first checks the
 * 32-hex-character base key and the header, and reads the track lengths and flag bits from bytes 5
 * to 9. It then takes one of two paths. If byte 9 marks any track as encrypted, it slices out the
 * padded ciphertext blocks, reads the optional serial and the required KSN, decrypts each block
 * with IDTDUKPT and parses tracks 1 and 2 with PostCardDataParse. Otherwise it copies the plain
 * tracks from offset 10. Both paths copy the holder name, expiry and account number from the
 * parser into the result.
 */
package cn.com.EvlaLio.TDES;

import java.util.logging.Logger;

public class SwipeDataInterface {
	
	/**
	 * A logger is created per instance under a fixed name; the messages below go to it only while
	 * logEnabled is true.
	 */
	Logger log = Logger.getLogger("SwipeDataInterface");
	
	/**
	 * Gates the console copies of each error message; logEnabled gates the logger calls in the
	 * same way.
	 */
	private boolean debugPrint = false;
	private boolean logEnabled = true;
	
/**
 * Every validation failure logs first and then throws: key problems throw
 * InvalidDecryptionKeyException, malformed or short messages throw InvalidDataException, and
 * failed decryption or brand detection throws UnknownDecryptionException.
 */
public CreditCardInfo getCreditCard(byte[] request,String baseKey) throws InvalidDataException, InvalidDecryptionKeyException, UnknownDecryptionException{
		
		if(logEnabled){
			log.info("Start to handle card data...");
		}

		CreditCardInfo cInfo = new CreditCardInfo();
		
		int i=0;
        // The key must be exactly 32 hex characters, which decode to 16 bytes.
        if(baseKey.length() != 32){
        	if(logEnabled){log.severe("BaseKey error");}
        	if(debugPrint){System.out.println("--BaseKey error --");}
        	throw new InvalidDecryptionKeyException();
        }
        byte[] baseKeyByte = new byte[32];
        try{
        	baseKeyByte = getBytesFromHexString(baseKey);
        	if(baseKeyByte == null){
        		if(logEnabled){log.severe("BaseKey error");}
        		if(debugPrint){System.out.println("--BaseKey error --");}
        		throw new InvalidDecryptionKeyException();
        	}
        }catch(Exception e){
        	if(logEnabled){log.severe("BaseKey error");}
    		if(debugPrint){System.out.println("--BaseKey error --");}
        	throw new InvalidDecryptionKeyException();
        }
        
        int reqLen = request.length;
		
		// Bytes 0 to 9 form the fixed header read below, so anything shorter cannot be parsed.
		if(reqLen < 10){
			if(logEnabled){log.severe("Card data error");}
        	if(debugPrint){System.out.println("--Card data error --");}
			throw new InvalidDataException();
		}
        
        if(request[0] != 0x02){
        	if(logEnabled){log.severe("Card data error");}
        	if(debugPrint){System.out.println("--Card data error --");}
        	throw new InvalidDataException();
        }
        
        int trackPlainLen1 = 0;
        int trackPlainLen2 = 0;
        int trackPlainLen3 = 0;
        
        // Masking with 0xFF reads each length as 0 to 255 instead of a negative signed byte.
        int trackLen1 = request[5] & 0xFF;
        int trackLen2 = request[6] & 0xFF;
        int trackLen3 = request[7] & 0xFF;
        
        
        byte cardType = request[3];
        
        // Both 0x00 and 0x80 count as ISO/ABA.
        if(cardType == 0 || cardType == (byte)0x80){
        	cInfo.cardISO = true;
        	cInfo.cardType = "ISO/ABA format";
        }else{
        	cInfo.cardISO = false;
        	cInfo.cardType = "Other";
        }
        
        byte tmp = request[8];
        int for_and = 0;
        
     // check if track valid, if track not valid, track lenth is 0
        trackPlainLen1 = trackLen1;
        trackPlainLen2 = trackLen2;
        trackPlainLen3 = trackLen3;
        
        //track1
        for_and = tmp & 0x01;
        // Bits 0 to 2 of byte 8 say which tracks are present. A clear bit zeroes only trackLenN,
        // so that track takes no room in the plain region. trackPlainLenN keeps the header value,
        // which still sizes the buffers and the ciphertext.
        if(for_and != 0x01){
            trackLen1 = 0;
        }
        // track2
        for_and = tmp & 0x02;
        if(for_and != 0x02){
            trackLen2 = 0;
        }
        // track3
        for_and = tmp & 0x04;
        if(for_and != 0x04){
            trackLen3 = 0;
        }
        	
        
        // check if use TDES or AES encryption, 1 is TDES, 2 is AES
        byte encType = 0;
        // Bit 4 of byte 8 picks the cipher: clear means TDES (encType 1, 8-byte blocks) and set
        // means AES (encType 2, 16-byte blocks).
        for_and = tmp & 0x10;
        if(for_and == 0x00){
            encType = 1;
        }else{
            encType = 2;
        }
        
        
        byte[] arrayTempTrack1 = new byte[trackPlainLen1];
        byte[] arrayTempTrack2 = new byte[trackPlainLen2];
        byte[] arrayTempTrack3 = new byte[trackPlainLen3];
        
        // The region after the header must hold at least the present tracks' lengths.
        if(10 + trackLen1 + trackLen2 + trackLen3 > reqLen){
        	if(logEnabled){log.severe("Card data error");}
        	if(debugPrint){System.out.println("--Card data error --");}
        	throw new InvalidDataException();
        }
        
        // get track information byte
        tmp = request[9];
        // The low three bits of byte 9 mark which tracks are encrypted. Zero sends control to the
        // plain-text branch.
        for_and = tmp & 0x07;
        
        PostCardDataParse cParse = new PostCardDataParse();
        
        
     // if is encrypt card data(at least one track encrypt) 
        if(for_and > 0){
        	// track data begin position
            int dataPos = 10+trackLen1+trackLen2+trackLen3;
            int endDataPart1 = 0;
            int endDataPart2 = 0;
            int endDataPart3 = 0;
            
        	for_and = tmp & 0x01;
        	if(for_and == 0x01){
        		if(encType == 1){
					   // Ciphertext is padded to whole cipher blocks. For example, a 37-byte track
					   // under TDES takes 8*(37/8+1) = 40 bytes, and under AES 16*(37/16+1) = 48
					   // bytes. A length that is already a multiple takes no extra padding.
					   if(trackPlainLen1 % 8 != 0){
						   endDataPart1 = 8 * (trackPlainLen1/8+1);
					   }else{
						   endDataPart1 = trackPlainLen1;
					   }
				   }else{
					   if(trackPlainLen1 % 16 != 0){
						   endDataPart1 = 16 * (trackPlainLen1/16+1);
					   }else{
						   endDataPart1 = trackPlainLen1;
					   }
				   }
        	}
        	
        	for_and = tmp & 0x02;
        	if(for_and == 0x02){
        		if(encType == 1){
					   if(trackPlainLen2 % 8 != 0){
						   endDataPart2 = 8 * (trackPlainLen2/8+1);
					   }else{
						   endDataPart2 = trackPlainLen2;
					   }
				   }else{
					   if(trackPlainLen2 % 16 != 0){
						   endDataPart2 = 16 * (trackPlainLen2/16+1);
					   }else{
						   endDataPart2 = trackPlainLen2;
					   }
				   }
        	}
        	
        	for_and = tmp & 0x04;
        	if(for_and == 0x04){
           		 if(encType == 1){
					   if(trackPlainLen3 % 8 != 0){
						   endDataPart3 = 8 * (trackPlainLen3/8+1);
					   }else{
						   endDataPart3 = trackPlainLen3;
					   }
				   }else{
					   if(trackPlainLen3 % 16 != 0){
						   endDataPart3 = 16 * (trackPlainLen3/16+1);
					   }else{
						   endDataPart3 = trackPlainLen3;
					   }
				   }
        	}
        	
        	
        	
        	// The encrypted blocks follow the plain region back to back, in track 1, 2, 3 order,
        	// and must fit inside the message.
        	if(dataPos + endDataPart1 + endDataPart2 + endDataPart3 > reqLen){
        		if(logEnabled){log.severe("Card data error");}
            	if(debugPrint){System.out.println("--Card data error --");}
        		throw new InvalidDataException();
        	}
        	
        	byte[] arrayTrack1 = new byte[endDataPart1];
        	byte[] arrayTrack2 = new byte[endDataPart2];
        	byte[] arrayTrack3 = new byte[endDataPart3];
        	// copy encrypted track data
        	for(i=0; i<endDataPart1; i++){
				arrayTrack1[i] = request[i + dataPos];
			}
			for(i=0; i<endDataPart2; i++){
				arrayTrack2[i] = request[i + dataPos + endDataPart1];
			}
			for(i=0; i<endDataPart3; i++){
				arrayTrack3[i] = request[i + dataPos + endDataPart1 + endDataPart2];
			}
			
			dataPos = dataPos + endDataPart1 + endDataPart2 + endDataPart3;
			
			// parse out the card serial number
			
	        for_and = request[8] & 0x80;
	        // The serial flag is bit 7 of byte 8, while the remaining optional-field flags below
	        // come from byte 9.
	        if(for_and == 0x80){
	        	if(dataPos + 10 > reqLen){
	        		if(logEnabled){log.severe("Card data error");}
	            	if(debugPrint){System.out.println("--Card data error --");}
	        		throw new InvalidDataException();
	        	}
	        	byte[] cardSerial = new byte[10];
	        	for(i=0; i<10; i++){
					cardSerial[i] = request[i + dataPos];
				}
	        	dataPos = dataPos + 10;
	        }else{
	        	if(logEnabled){log.warning("Card Serial Not Exist");}
	        	if(debugPrint){System.out.println("--Card Serial Not Exist --");}
	        }
	        
	        // skip optional 20-byte blocks
	        for_and = tmp & 0x08;
	        // Bits 3 to 5 of byte 9 each mark a 20-byte block that is skipped without being read,
	        // so the KSN offset shifts by 20 per set bit.
	        if(for_and == 0x08)
	        {
	        	dataPos = dataPos + 20;
	        }
	        for_and = tmp & 0x10;
	        if(for_and == 0x10)
	        {
	        	dataPos = dataPos + 20;
	        }
	        
	        for_and = tmp & 0x20;
	        if(for_and == 0x20)
	        {
	        	dataPos = dataPos + 20;
	        }
	        
	        
	        for_and = tmp & 0x80;
	        byte[] cardKSN = new byte[10];
	        // The KSN is mandatory on the encrypted path. It is read as 10 raw bytes for
	        // decryption and also kept as 20 uppercase hex characters in cInfo.cardKSN.
	        if(for_and == 0x80){
	        	if(dataPos + 10 > reqLen){
	        		if(logEnabled){log.severe("Card data error");}
	            	if(debugPrint){System.out.println("--Card data error --");}
	        		throw new InvalidDataException();
	        	}
	        	cInfo.cardKSN = "";
	        	// parse card KSN
	        	for(i=0; i<10; i++){
					cardKSN[i] = request[i + dataPos];
					cInfo.cardKSN += String.format("%02X",request[i + dataPos]);
				}
				
	        }else{
	        	cInfo.cardKSN = "";
	        	if(logEnabled){log.warning("KSN Not Exist");}
	        	if(debugPrint){System.out.println("--KSN Not Exist --");}
	        	throw new InvalidDataException();
	        }
	        
	        
			// The output vector matches the cipher's block size: 8 bytes for TDES and 16 for AES.
			byte[] outVector16 = new byte[16];
			byte[] outVector8 = new byte[8];
			IDTDUKPT chip = new IDTDUKPT();
			boolean isDecrypt = false;
			// track 1
			if(endDataPart1 > 0){
    			isDecrypt = false;
    			if(encType == 1){
    				isDecrypt = chip.DUKPT_Decryption(baseKeyByte, cardKSN, arrayTrack1, outVector8, encType);
    			}else{
    				isDecrypt = chip.DUKPT_Decryption(baseKeyByte, cardKSN, arrayTrack1, outVector16, encType);
    			}
    			// A false return from the decryption aborts the whole call, even if an earlier
    			// track was already decoded.
    			if(isDecrypt == false){
    				if(logEnabled){log.severe("Unknow error");}
		        	if(debugPrint){System.out.println("--Unknow error --");}
    				throw new UnknownDecryptionException();
    			}
    			if(logEnabled){log.info("Parse track1 data");}
    			cParse.parseTrack1(arrayTrack1);
	            // Only the first trackPlainLen1 bytes of arrayTrack1 are kept as the track text,
	            // so the padding is dropped; for example, 37 of 40 bytes.
	            for(i=0; i<trackPlainLen1; i++){
	            	arrayTempTrack1[i] = arrayTrack1[i];
	            }
            	cInfo.cardTrack1 = new String(arrayTempTrack1);
            }
            
            // track 2
			if(endDataPart2 > 0){
				isDecrypt = false;
				if(encType == 1){
					isDecrypt = chip.DUKPT_Decryption(baseKeyByte, cardKSN, arrayTrack2, outVector8, encType);
    			}else{
    				isDecrypt = chip.DUKPT_Decryption(baseKeyByte, cardKSN, arrayTrack2, outVector16, encType);
    			}
    			if(isDecrypt == false){
    				if(logEnabled){log.severe("Unknow error");}
		        	if(debugPrint){System.out.println("--Unknow error --");}
    				throw new UnknownDecryptionException();
    			}
    			if(logEnabled){log.info("Parse track2 data");}
    			cParse.parseTrack2(arrayTrack2);
            	for(i=0; i<trackPlainLen2; i++){
            		arrayTempTrack2[i] = arrayTrack2[i];
                }
				cInfo.cardTrack2 = new String(arrayTempTrack2);
            }
            
           // track 3
			if(endDataPart3 > 0){
				isDecrypt = false;
				if(encType == 1){
					isDecrypt = chip.DUKPT_Decryption(baseKeyByte, cardKSN, arrayTrack3, outVector8, encType);
    			}else{
    				isDecrypt = chip.DUKPT_Decryption(baseKeyByte, cardKSN, arrayTrack3, outVector16, encType);
    			}
    			if(isDecrypt == false){
    				if(logEnabled){log.severe("Unknow error");}
		        	if(debugPrint){System.out.println("--Unknow error --");}
    				throw new UnknownDecryptionException();
    			}
				
				// Track 3 is decrypted and stored but never handed to the parser, so it adds
				// nothing to the name, expiry or account number.
				for(i=0; i<trackPlainLen3; i++){
					arrayTempTrack3[i] = arrayTrack3[i];
                }
				cInfo.cardTrack3 = new String(arrayTempTrack3);
            }
			
			cInfo.cardHolderName = cParse.cardHolderName;
			cInfo.expiryMonth = cParse.expirationMonth;
			cInfo.expiryYear = cParse.expirationYear;
			cInfo.cardNumber = cParse.accountNumber;
			
			// The cast is needed because Java bytes are signed. A plain 0x80 int literal would
			// never equal a byte value.
			if(cardType == 0 || cardType == (byte)0x80){
				try{
					// The brand comes from the leading digits: 34 or 37 gives americanExpress, 4
					// gives visa, 51 to 55 gives masterCard and 6011 gives discover; any other
					// prefix gives an empty string. For example, "4111…" yields visa. A null or
					// too-short number throws inside the try and becomes
					// UnknownDecryptionException.
					String strTemp = cInfo.cardNumber;
					if(strTemp.charAt(0) == '3' && strTemp.charAt(1) == '4'){
	        			cInfo.cardType = "americanExpress";
	        		}else if( strTemp.charAt(0) == '3' && strTemp.charAt(1) == '7'){
	        			cInfo.cardType = "americanExpress";
	        		}else if( strTemp.charAt(0) == '4'){
	        			cInfo.cardType = "visa";
	        		}else if( strTemp.charAt(0) == '5' && strTemp.charAt(1) > '0' && strTemp.charAt(1) < '6'){
	        			cInfo.cardType = "masterCard";
	        		}else if( strTemp.charAt(0) == '6' &&  strTemp.charAt(1) == '0' && strTemp.charAt(2) == '1' && strTemp.charAt(3) == '1'){
	        			cInfo.cardType = "discover";
	        		}else{
	        			cInfo.cardType = "";
	        		}
					
    			}catch(Exception e){
    				if(logEnabled){log.severe("Unknow error");}
		        	if(debugPrint){System.out.println("--Unknow error --");}
    				throw new UnknownDecryptionException();
    			}
			}
		// plain text
        }else{
        	// parse track plain text data
        	if(trackLen1 > 0){
        		// Plain tracks sit back to back from offset 10, each placed using the
        		// present-track lengths set earlier.
        		for(i=0; i<trackLen1; i++){
        			arrayTempTrack1[i] = request[i+10];
                }
        		cParse.parseTrack1(arrayTempTrack1);
            	cInfo.cardTrack1 = new String(arrayTempTrack1);
        	}
        	
        	if(trackLen2 > 0){
        		for(i=0; i<trackLen2; i++){
        			arrayTempTrack2[i] = request[i+10+trackLen1];
                }
        		cParse.parseTrack2(arrayTempTrack2);
            	cInfo.cardTrack2 = new String(arrayTempTrack2);
        	}
        	
        	if(trackLen3 > 0){
        		for(i=0; i<trackLen3; i++){
        			arrayTempTrack3[i] = request[i+10+trackLen1+trackLen2];
                }
        		// As on the encrypted path, track 3 is stored but not parsed.
        		cInfo.cardTrack3 = new String(arrayTempTrack3);
        	}
        	cInfo.cardHolderName = cParse.cardHolderName;
        	cInfo.expiryMonth = cParse.expirationMonth;
        	cInfo.expiryYear = cParse.expirationYear;
        	cInfo.cardNumber = cParse.accountNumber;
        }
		if(logEnabled){log.info("Handle card data end.");}
		return cInfo;
	}
	
	/**
	 * Returns null for odd-length input. Otherwise it turns each pair of hex digits into one byte,
	 * so "0A1B" gives {0x0A, 0x1B} and "FF" becomes -1 through the byte cast.
	 */
	private byte[] getBytesFromHexString(String strHexData) {
		if(1 == strHexData.length()%2){
			return null;
		}
        byte[] bytes = new byte[strHexData.length() / 2];
        for (int i = 0; i < (strHexData.length() / 2); i ++) {
            bytes[i] = (byte) Integer.parseInt(strHexData.substring(i * 2, (i + 1) * 2), 16);
        }
        return bytes;
    }	
}

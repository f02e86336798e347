/*
 * Parses raw magnetic stripe track bytes into the public string fields, for four layouts:
 * payment-card track 1 (account, holder name, expiry, service code, discretionary data),
 * payment-card track 2 (the same without the name, plus a three-character value read after '='),
 * and AAMVA tracks 1 and 2 (holder name, or expiry and a masked ID number). Each payload parser
 * decodes the bytes to text and tries a pattern with sentinels. If that finds nothing, it tries a
 * looser pattern without them, then copies the regex groups into fields and returns true. Track 1
 * passes the holder name to nameParse, which picks a slash or space layout and fills surname,
 * firstName, middleInitial, suffix and title. A parse writes only the fields its layout carries,
 * so other fields keep values from earlier calls on the same instance.
 */
package cn.com.EvlaLio.TDES;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostCardDataParse {
    public String surname;
    public String suffix;
    public String middleInitial;
    public String title;
    public String firstName;
    public String serviceCode;
    public String accountNumber;
    public String expirationMonth;
    public String expirationYear;
    public String cardHolderName;
    public String firstCardNum; //first 6 digit
    public String lastCardNum; // last 4 digit
    public String redactedNum; //the redacted card number
    public String strCVV;
    public String track2DiscretionaryData;
    public String track1DiscretionaryData;
    
    /**
     * Every field starts as "" rather than null because the name parsers append with +=, and a
     * null field would turn into the text "null" in front of the name part.
     */
    public PostCardDataParse() {
    	title = "";
    	surname = ""; 
    	suffix = "";
		middleInitial = "";
		firstName = "";
		serviceCode = "";
		accountNumber = "";
		expirationMonth = "";
		expirationYear = "";
		cardHolderName = "";
		firstCardNum = "";
		lastCardNum = "";
		redactedNum = "";
		track2DiscretionaryData = "";
		track1DiscretionaryData = "";
		strCVV = "";
    }
    
    /**
     * Returns false, with no field changed, on null input, on no match, on a bad leading character
     * or on an account outside 12 to 19 characters.
     */
    public boolean parseTrack1(byte[] tMSRData) {    	
    	if (tMSRData == null) {
    		return false;
    	}
    	
        // The bytes are decoded with the platform default charset.
        String strMSR = new String(tMSRData);
        // Strict form: optional '%', format code B or '*', account of up to 19 digits or '*', '^',
        // a 2 to 26 character name, '^', a 4-character expiry, a 3-character service code, then
        // discretionary data up to the last '?', because (.*) is greedy.
        final Pattern pattern = Pattern.compile("%?[B\\*]([0-9\\*]{1,19})\\^(.{2,26})\\^([0-9\\*]{4})(.{3})(.*)\\?");
        // Fallback form without sentinels, tried only when the strict pattern finds nothing
        // anywhere in the text, for example when the closing '?' is absent.
        final Pattern patternErr = Pattern.compile("[B\\*]([0-9\\*]{1,19})\\^(.{2,26})\\^([0-9\\*]{4})(.{3})(.*)");
        final Matcher matcher = pattern.matcher(strMSR);
        final Matcher matcherErr = patternErr.matcher(strMSR);
        
    	if (matcher.find())
    	{
    		// This reads index 1, so the text must begin with one character before the format
    		// code. Failing here returns false without trying the fallback pattern.
    		if (strMSR.charAt(1) != '*' && strMSR.charAt(1) != 'B') { // make sure the 1st data is %B or %* 
    			return false;
    		}
    		
    		// Copies groups 1 to 5 into result[0..4], so result[i-1] holds group i.
    		final String[] result = new String[matcher.groupCount()];
            for (int i = 1; i <= matcher.groupCount(); i++) {
                result[i - 1] = matcher.group(i);
            }
            
            if (result[0].length() < 12 || result[0].length() > 19) { //account's length should be between 12 and 19
            	return false;
            }
            
            accountNumber = result[0];
            cardHolderName = result[1];
            // Name-splitting failures are caught inside nameParse and do not affect the return
            // value.
            nameParse(cardHolderName);
            // Expiry is year then month, so "2512" gives year "25" and month "12".
            expirationYear = result[2].substring(0, 2);
            expirationMonth = result[2].substring(2, 4);
            serviceCode = result[3];
            firstCardNum = accountNumber.substring(0, 6);
            int lenAcc = accountNumber.length();
            lastCardNum = accountNumber.substring(lenAcc - 4, lenAcc);
            track1DiscretionaryData = result[4];
            // Masks all but the last four, so a 16-digit account gives 12 asterisks followed by
            // its last four digits.
            redactedNum = "*".repeat(lenAcc - 4) + lastCardNum;
            return true;
    	}
    	else if (matcherErr.find()) {
    		// Unlike the strict branch, this checks index 0, so the text must start directly with
    		// B or '*'.
    		if (strMSR.charAt(0) != '*' && strMSR.charAt(0) != 'B') { // make sure the 1st data is B or * 
    			return false;
    		}
    		
    		final String[] result = new String[matcherErr.groupCount()];
            for (int i = 1; i <= matcherErr.groupCount(); i++) {
                result[i - 1] = matcherErr.group(i);
            }
            
            if (result[0].length() < 12 || result[0].length() > 19) { //account's length should be between 12 and 19
            	return false;
            }
            
            accountNumber = result[0];
            cardHolderName = result[1];
            nameParse(cardHolderName);
            expirationYear = result[2].substring(0, 2);
            expirationMonth = result[2].substring(2, 4);
            serviceCode = result[3];
            firstCardNum = accountNumber.substring(0, 6);
            int lenAcc = accountNumber.length();
            lastCardNum = accountNumber.substring(lenAcc - 4, lenAcc);
            track1DiscretionaryData = result[4];
            redactedNum = "*".repeat(lenAcc - 4) + lastCardNum;
            return true;
    	}
    	
    	return false;
    }

    public boolean parseTrack2(byte[] tMSRData) {
    	if (tMSRData == null) {
    		return false;
    	}
    	
        String strMSR = new String(tMSRData);
        // Text shorter than 20 characters is rejected before anything, including strCVV, is
        // written.
        if (strMSR.length() < 20) {
        	return false;
        }
        
        // get cvv: 3 chars starting 12 chars after '='
        int nS = strMSR.indexOf('=');
        // If there is no '=', nS is -1 and the whole text is taken as the part after '='. For
        // example, after '=' the text "2512" (expiry), "101" (service code), "12345" and then
        // "678" gives strCVV "678". This value is set before matching, so it can change even when
        // the call returns false.
        if (strMSR.length() > nS + 5) {
        	String strTp1 = strMSR.substring(nS+1);
        	if (strTp1.length() > 15) { //data after '=' must be at least 16 chars
        		String strTp2 = strTp1.substring(12);
        		strCVV = strTp2.substring(0,3);
        	}
        }
        
        // Groups are account, expiry, service code and discretionary data, with '=' as the
        // separator and ';' as an optional start sentinel. No leading-character check follows
        // either pattern here.
        final Pattern pattern = Pattern.compile(";?([0-9\\*]{1,19})=([0-9\\*]{4})(.{3})(.*)\\?");
        final Pattern patternErr = Pattern.compile("([0-9\\*]{1,19})=([0-9\\*]{4})(.{3})(.*)");
        final Matcher matcher = pattern.matcher(strMSR);
        final Matcher matcherErr = patternErr.matcher(strMSR);
        
    	if (matcher.find())
    	{
    		final String[] result = new String[matcher.groupCount()];
            for (int i = 1; i <= matcher.groupCount(); i++) {
                result[i - 1] = matcher.group(i);
            }
            if (result[0].length() < 12 || result[0].length() > 19) { //account's length should be between 12 and 19
            	return false;
            }

            accountNumber = result[0];
            firstCardNum = accountNumber.substring(0, 6);
            int lenAcc = accountNumber.length();
            lastCardNum = accountNumber.substring(lenAcc - 4, lenAcc);
            expirationYear = result[1].substring(0, 2);
            expirationMonth = result[1].substring(2, 4);
            serviceCode = result[2];
            // When the match uses the first '=', this group contains the characters already copied
            // into strCVV.
            track2DiscretionaryData = result[3];
            redactedNum = "*".repeat(lenAcc - 4) + lastCardNum;
            return true;
    	}
    	else if (matcherErr.find()) {
    		final String[] result = new String[matcherErr.groupCount()];
            for (int i = 1; i <= matcherErr.groupCount(); i++) {
                result[i - 1] = matcherErr.group(i);
            }
            if (result[0].length() < 12 || result[0].length() > 19) { //account's length should be between 12 and 19
            	return false;
            }

            accountNumber = result[0];
            firstCardNum = accountNumber.substring(0, 6);
            int lenAcc = accountNumber.length();
            lastCardNum = accountNumber.substring(lenAcc - 4, lenAcc);
            expirationYear = result[1].substring(0, 2);
            expirationMonth = result[1].substring(2, 4);
            serviceCode = result[2];
            track2DiscretionaryData = result[3];
            redactedNum = "*".repeat(lenAcc - 4) + lastCardNum;
            return true;
    	}
    	
    	return false;
    }
    
    /**
     * Only cardHolderName is set. It is the text between the first and second runs of '/' or '^',
     * with its '/' or '$' runs each replaced by a space.
     */
    public boolean parseAAMVATrack1(byte[] tMSRData) {
    	if (tMSRData == null) {
    		return false;
    	}
    	
        String strMSR = new String(tMSRData);
        if (strMSR.length() < 20) {
        	return false;
        }
        
        String strName = "";
        // Inside a character class '^' is literal, so this splits on runs of '/' and '^'.
        Pattern pattern = Pattern.compile("[/^]+");
        // chunks[1] exists only if the data holds a '^' or '/' before more text.
        String[] chunks = pattern.split(strMSR);
        if (chunks.length < 2) {
        	return false;
        }
        pattern = Pattern.compile("[/$]+");
        // For example, chunks[1] "DOE$JOHN$Q" becomes "DOE JOHN Q ", with a trailing space. The
        // surname and other name-part fields are not written.
        chunks = pattern.split(chunks[1]);
        for (int i = 0, len = chunks.length; i < len; i++) {
        	strName += chunks[i];
        	strName += " ";
        }
        cardHolderName = strName;
        
        return true;
    }
    
    /**
     * Sets only the expiry fields and redactedNum. The account, firstCardNum, lastCardNum and
     * serviceCode are not written, and the 8-character group after the expiry is discarded.
     */
    public boolean parseAAMVATrack2(byte[] tMSRData) {
    	if (tMSRData == null) {
    		return false;
    	}
    	
        String strMSR = new String(tMSRData);
        if (strMSR.length() < 20) {
        	return false;
        }
        
        // Same layout as payment track 2, but with 8 characters after the expiry instead of 3.
        final Pattern pattern = Pattern.compile(";?([0-9\\*]{1,19})=([0-9\\*]{4})(.{8})(.*)\\?");
        final Pattern patternErr = Pattern.compile("([0-9\\*]{1,19})=([0-9\\*]{4})(.{8})(.*)");
        final Matcher matcher = pattern.matcher(strMSR);
        final Matcher matcherErr = patternErr.matcher(strMSR);
        
    	if (matcher.find()) {
    		final String[] result = new String[matcher.groupCount()];
            for (int i = 1; i <= matcher.groupCount(); i++) {
                result[i - 1] = matcher.group(i);
            }
            if (result[0].length() < 12 || result[0].length() > 19) { //account's length should be between 12 and 19
            	return false;
            }
            
            String rNumber = result[0];
            expirationYear = result[1].substring(0, 2);
            expirationMonth = result[1].substring(2, 4);
            int lenAcc = rNumber.length();
            // Drops the first six characters. The 12-character minimum leaves at least 6, so
            // lenAcc-4 below is never negative.
            rNumber = rNumber.substring(6, lenAcc);
            
            //discretion data
            String rNumberD = result[3];

        	/** AAMVA Format
        	* 1st 6 digit is IIN Issuer Identification Number
        	* The remain digit is DL/ID Number + Discretionary Data
        	*/
            int numLenD = rNumberD.length();
            lenAcc = rNumber.length();
            // A 16-character account leaves 10, so the else branch shows 6 asterisks and the last
            // four. A 19-character account leaves 13, so the discretionary data is appended first
            // and the four shown come from the end of the combined text.
            if (numLenD > 0 && lenAcc > 12) { //ID number must be more than 12-digit
            	rNumber += rNumberD;
            	lenAcc += numLenD;
            	// The mask is filled byte by byte with '*' and then decoded into a String.
            	byte[] tNum = new byte[lenAcc-4];
            	for (int x = 0; x < lenAcc-4; x++) {
            		tNum[x] = '*';
            	}
            	String firstrNum = new String(tNum);
            	String lastrNum = rNumber.substring(lenAcc-4, lenAcc);
            	redactedNum = firstrNum + lastrNum;
            }
            else {
            	byte[] tNum = new byte[lenAcc-4];
            	for (int x = 0; x < lenAcc-4; x++) {
            		tNum[x] = '*';
            	}
            	String firstrNum = new String(tNum);
            	String lastrNum = rNumber.substring(lenAcc-4, lenAcc);
            	redactedNum = firstrNum + lastrNum;
            }
            
            return true;
    	}
    	else if (matcherErr.find()) {
    		final String[] result = new String[matcherErr.groupCount()];
            for (int i = 1; i <= matcherErr.groupCount(); i++) {
                result[i - 1] = matcherErr.group(i);
            }
            if (result[0].length() < 12 || result[0].length() > 19) { //account's length should be between 12 and 19
            	return false;
            }
            
            String rNumber = result[0];
            expirationYear = result[1].substring(0, 2);
            expirationMonth = result[1].substring(2, 4);
            int lenAcc = rNumber.length();
            rNumber = rNumber.substring(6, lenAcc);
            
            //discretion data
            String rNumberD = result[3];

        	/** AAMVA Format
        	* 1st 6 digit is IIN Issuer Identification Number
        	* The remain digit is DL/ID Number + Discretionary Data
        	*/
            int numLenD = rNumberD.length();
            lenAcc = rNumber.length();
            if (numLenD > 0 && lenAcc > 12) {
            	rNumber += rNumberD;
            	lenAcc += numLenD;
            	byte[] tNum = new byte[lenAcc-4];
            	for (int x = 0; x < lenAcc-4; x++) {
            		tNum[x] = '*';
            	}
            	String firstrNum = new String(tNum);
            	String lastrNum = rNumber.substring(lenAcc-4, lenAcc);
            	redactedNum = firstrNum + lastrNum;
            }
            else {
            	byte[] tNum = new byte[lenAcc-4];
            	for (int x = 0; x < lenAcc-4; x++) {
            		tNum[x] = '*';
            	}
            	String firstrNum = new String(tNum);
            	String lastrNum = rNumber.substring(lenAcc-4, lenAcc);
            	redactedNum = firstrNum + lastrNum;
            }
            
            return true;
    	}
    	
    	return false;
    }
    
    /**
     * Picks the slash layout if '/' appears anywhere, otherwise the space layout. An
     * IndexOutOfBoundsException from either helper is printed as a warning, and fields written
     * before it remain.
     */
    private void nameParse(String strName) {
    	if (strName == null || strName.length() == 0) {
    		return;
    	}
    	
    	char cTag = ' ';
    	for (int i = 0; i < strName.length(); i++) {
    		if (strName.charAt(i) == '/') {
    			cTag = '/';
    			break;
    		}
    	}
    	
    	try {
	    	switch (cTag) {
	    	case ' ': //names separated by spaces only
	    		nameParseSpace(strName);
	    		break;
	    	case '/': //names in the form SURNAME/FIRST M.TITLE
	    		nameParseSlash(strName);
	    		break;
	    	}
    	} catch (IndexOutOfBoundsException e) {
    		System.err.println("warning: name parse get fail");
    	}
    	
    	return;
    }
    
    /**
     * Works from the right on the trimmed name. "JOHN Q PUBLIC JR" gives suffix "JR", surname
     * "PUBLIC", middleInitial "Q" and firstName "JOHN".
     */
    private void nameParseSpace(String strName) throws IndexOutOfBoundsException {
    	String strTp = strName.trim();
    	int n = strTp.length() - 1;
    	for (; n >= 0; n--) {
			if (strTp.charAt(n) == ' ') { //get last space and then +1
				n++;
				break;
			}
		}
    	// After trimming, a found space yields n of at least 2. With no space the loop ends at -1,
    	// so n > 0 means a last word exists.
    	if (n > 0) {
    		if (strTp.length() - n <= 2) {
    			for (int i = n; i < strTp.length(); i++) {
    				suffix += strTp.charAt(i);
    			}
    			// Stepping n back onto the space makes the cut below drop the suffix. A last word
    			// longer than two characters stays as surname material.
    			n--;
    		}
    		else {
    			n = strTp.length();
    		}
    	}
    	else {
    		n = strTp.length();
    	}
    	strTp = strTp.substring(0, n);
    	n = strTp.length();
    	int i;
    	for (i = n-1; i >= 0; i--) {
    		if (strTp.charAt(i) == ' ') {
    			i++;
    			break;
    		}
    	}
    	// With no space left, surname is not written and the remainder becomes firstName, so
    	// "JOHN" gives only firstName "JOHN".
    	if (i > 0) {
	    	surname = strTp.substring(i);
	    	surname = surname.trim();
    		strTp = strTp.substring(0, i);
    	}
    	strTp = strTp.trim();
    	// This loop stops at n > 0, so with no space n ends at 0, and a one-character remainder
    	// such as "Q" becomes middleInitial with an empty firstName. An empty remainder leaves n
    	// at -1, and charAt(-1) throws into nameParse's catch.
    	for (n = strTp.length() - 1; n > 0; n--) {
			if (strTp.charAt(n) == ' ') {
				n++;
				break;
			}
		}
    	if (strTp.length() - n == 1) {
    		middleInitial += strTp.charAt(n);
    		strTp = strTp.substring(0, n);
	    	strTp = strTp.trim();
    	}
    	firstName = strTp.trim();
    	
    	return;
    }
    
    /**
     * Splits at the first '/'. "PUBLIC JR/JOHN Q.MR" gives surname "PUBLIC", suffix "JR", title
     * "MR", middleInitial "Q" and firstName "JOHN".
     */
    private void nameParseSlash(String strName) throws IndexOutOfBoundsException {
    	String fpart = ""; //front part
    	String bpart = ""; //back part
    	int n;
    	
    	n = 0;
    	for (; n < strName.length(); n++) {
    		if (strName.charAt(n) == '/') {
    			n++;
    			break;
    		}
    		else {
    			fpart += strName.charAt(n);
    		}
    	}
    	for (; n < strName.length(); n++) {
    		bpart += strName.charAt(n);
    	}
    	fpart = fpart.trim();
    	n = fpart.length() - 1;
		for (; n >= 0; n--) {
			if (fpart.charAt(n) == ' ') { //get last space and then +1
				n++;
				break;
			}
		}
		if (n > 0) {
    		// length-1-n is one less than the last word's length, so words of up to three
    		// characters become the suffix. n stays at that word's start, so surname takes the
    		// text before it, and the leftover space is trimmed.
    		if (fpart.length() - 1 - n <= 2) {
    			for (int i = n; i < fpart.length(); i++) {
    				suffix += fpart.charAt(i);
    			}
    		}
    		else {
    			n = fpart.length();
    		}
    	}
    	else {
    		n = fpart.length();
    	}
		for (int i = 0; i < n; i++) {
			surname += fpart.charAt(i);
		}
		surname = surname.trim();
		
		n = bpart.length() - 1;
		for (; n >= 0; n--) {
			if (bpart.charAt(n) == '.') {
				break;
			}
		}
		// With no '.', or a '.' only at index 0, n is -1 or 0 and no title is taken.
		if (n > 0) {
			for (int i = n + 1; i < bpart.length(); i++) {
				title += bpart.charAt(i);
			}
			bpart = bpart.substring(0, n);
		}
		n = bpart.length() - 1;
		for (; n >= 0; n--) {
			if (bpart.charAt(n) == ' ') {
				break;
			}
		}
		// Only the first character after the last space is kept, so "JOHN QUINCY" gives
		// middleInitial "Q" and firstName "JOHN". A space at index 0 is ignored.
		if (n > 0 && bpart.length() - 1 - n > 0) {
			middleInitial += bpart.charAt(n+1);
			bpart = bpart.substring(0, n);
		}
		firstName = bpart.trim();
    	
    	return;
    }
}

import java.util.HexFormat;
import java.util.concurrent.Callable;

import cn.com.EvlaLio.TDES.CreditCardInfo;
import cn.com.EvlaLio.TDES.SwipeDataInterface;

/**
 * Decodes one reader frame and prints the card, or the name of what a getter throws.
 * java -cp target/classes examples/DecodeSwipe.java <frame hex> <BDK hex>
 */
public class DecodeSwipe {
	public static void main(String[] args) throws Exception {
		CreditCardInfo card = new SwipeDataInterface().getCreditCard(HexFormat.of().parseHex(args[0]), args[1]);
		print("number", card::getCreditCardNumber);
		print("holder name", card::getCreditCardHolderName);
		print("type", card::getCreditCardType);
		print("expiry month", card::getCreditExpiryMonth);
		print("expiry year", card::getCreditExpiryYear);
		print("KSN", card::getCreditCardKSN);
		print("track 1", card::getCreditCardTrack1);
		print("track 2", card::getCreditCardTrack2);
		print("track 3", card::getCreditCardTrack3);
	}

	private static void print(String field, Callable<String> getter) {
		try {
			System.out.println(field + ": " + getter.call());
		} catch (Exception e) {
			System.out.println(field + ": " + e.getClass().getSimpleName());
		}
	}
}

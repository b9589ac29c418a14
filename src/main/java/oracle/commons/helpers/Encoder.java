package oracle.commons.helpers;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.Objects;

/**
 * Helper class to URL encode passwords depending on the password special chars.
 * 
 * Some Special Characters have to be encoded but it's also not needed to
 * encode all of them
 *
 */
public class Encoder {

	/**
	 * Contains the characters that don't require encoding.
	 *
	 * <p>Consists of the set of:</p>
	 * <ul>
	 *   <li>{@code a-z}</li>
	 *   <li>{@code A-Z}</li>
	 *   <li>{@code 0-9}</li>
	 *   <li>{@code ' '}</li>
	 *   <li>{@code U+002D hyphen-minus}</li>
	 *   <li>{@code U+005F underscore}</li>
	 *   <li>{@code U+002E full stop / period}</li>
	 *   <li>{@code U+002A asterisk}</li>
	 * </ul>
     *
     */
    private static final BitSet DONT_NEED_ENCODING = new BitSet(128);
    
    /**
     * The Constant CASE_DIFF. Difference Between Lower and upper case char in ASCII.
     */
    private static final int CASE_DIFF = ('a' - 'A');

    static {
	int i;
	for (i = 'a'; i < ('z' + 1); i++) {
		DONT_NEED_ENCODING.set(i);
	}
	for (i = 'A'; i < ('Z' + 1); i++) {
		DONT_NEED_ENCODING.set(i);
	}
	for (i = '0'; i < ('9' + 1); i++) {
		DONT_NEED_ENCODING.set(i);
	}
	DONT_NEED_ENCODING.set(' ');
	DONT_NEED_ENCODING.set('-');
	DONT_NEED_ENCODING.set('_');
	DONT_NEED_ENCODING.set('.');
	DONT_NEED_ENCODING.set('*');
    }
    
    private Encoder() { }
    
    /**
     * URL encodes the supplied char array into a new array. The temporary
     * per-char arrays are cleared so that password's chars do not remain in the JVM.
     *
     * @param array the array
     * @return the encoded chars.
     */
    public static char[] encode(char[] array) {
    	int newArrayLength = 0;
	
    	for (char c : array) {
    		char[] encodedChar = encode(c);
    		newArrayLength += encodedChar.length;
    		Utilities.clearCharArray(encodedChar);
    	}
    	char[] encodedArray = new char[newArrayLength];
    	
    	int position = 0;
    	for (char c : array) {
    		char[] encodedChar = null;
    		try  {
    			encodedChar = encode(c);
    			System.arraycopy(encodedChar, 0, encodedArray, position, encodedChar.length );
    			position += encodedChar.length;
    		} finally {
    			Utilities.clearCharArray(encodedChar);
    		}
    	}
    	return encodedArray;
        }
    
     /*** Encoder Helper Methods ***/
    
    /**
     * Does Not require encoding.
     * 
     * @param c - A Character to check
     * @return true, if char does not require encoding
     */
    public static boolean doesNotRequireEncoding(char c) {
	return DONT_NEED_ENCODING.get(c);
    }
    
    public static char[] encode(char c) {
	return encode(c, StandardCharsets.UTF_8);
    }

	/**
	 * Encodes a Char in Application/X-WWW-Form-URLEncoded format.
	 * 
	 * @param c       - The character to encode
	 * @param charset - The charset, which must not be null
	 * @return the encoded chars
	 * @throws NullPointerException if {@code charset} is {@code null}
	 */
    public static char[] encode(char c, Charset charset) {
	
	Objects.requireNonNull(charset, "charset");

	//Handles Chars that don't need encoding
	if (doesNotRequireEncoding(c)) {
		if (c == ' ') {
			c = '+';
		}
		return new char[] {c};
	}

	//Encode the character with the charset and replace each byte with 3 chars: the percent char, and 2 other chars: the hex value of the byte.
	char[] in = new char[] {c};
	ByteBuffer bytes = charset.encode(CharBuffer.wrap(in));
	in[0] = 0;
	char[] out = new char[3 * bytes.remaining()];
	int j = 0;
	while (bytes.hasRemaining()) {
		byte b = bytes.get();
		out[j++] = '%';
		char ch = Character.forDigit((b >> 4) & 0xF, 16);
		// converting to use uppercase letter as part of
		// the hex value if ch is a letter.
		if (Character.isLetter(ch)) {
			ch -= CASE_DIFF;
		}
		out[j++] = ch;
		ch = Character.forDigit(b & 0xF, 16);
		if (Character.isLetter(ch)) {
			ch -= CASE_DIFF;
		}
		out[j++] = ch;
	}
	for (int k = 0; k < bytes.limit(); k++) {
		bytes.put(k, (byte) 0);
	}
	return out;		
    }
    

}

/*
 * Uses the JDK coders: encoding gives one line without breaks, and decoding uses the MIME decoder,
 * which skips characters outside the alphabet.
 */
package melvavik.crypt;

/**
 * Base64 text of binary data.
 */
public class Base64
{
	public static String encodeBytes(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Line breaks in the text are passed over */
	public static byte[] decode(String text)
	{
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}

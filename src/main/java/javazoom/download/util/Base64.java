package javazoom.download.util;

/**
 * 
 * Base64 decoding of HTTP Basic credentials.
 * 
 */
public class Base64
{
	/**
	 * Decodes str, skipping characters outside the Base64 alphabet.
	 * @return decoded bytes, or none when str cannot be decoded.
	 */
	public static byte[] decode(String str)
	{
		try
		{
			// The MIME decoder skips characters outside the Base64 alphabet instead of rejecting
			// them.
			return java.util.Base64.getMimeDecoder().decode(str);
		}
		catch (IllegalArgumentException e)
		{
			// Malformed input yields an empty array, never an exception.
			return new byte[0];
		}
	}
}

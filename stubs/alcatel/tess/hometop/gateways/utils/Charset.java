// Stand-in for the platform's Charset: the platform cannot be had.
package alcatel.tess.hometop.gateways.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A character set known to java.nio, with static helpers to turn text into bytes and to
 * transcode bytes from one encoding to another.
 */
public class Charset
{
	private final java.nio.charset.Charset cs;

	private Charset(java.nio.charset.Charset cs)
	{
		this.cs = cs;
	}

	/**
	 * The charset of that name, or null when java.nio does not know it.
	 */
	public static Charset getCharset(String name)
	{
		try {
			return new Charset(java.nio.charset.Charset.forName(name));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * One byte per char (the low 8 bits of each).
	 */
	public static byte[] makeBytes(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * One char per byte.
	 */
	public static String makeString(byte[] b, int off, int len)
	{
		return new String(b, off, len, StandardCharsets.ISO_8859_1);
	}

	public static byte[] makeBytes(String s, String enc) throws UnsupportedEncodingException
	{
		return s.getBytes(enc);
	}

	/**
	 * Decodes len bytes from off with encoding from, and encodes the text with encoding to.
	 */
	public static byte[] makeBytes(byte[] b, int off, int len, String from, String to) throws UnsupportedEncodingException
	{
		return new String(b, off, len, from).getBytes(to);
	}

	public String toString()
	{
		return cs.name();
	}
}

// Stand-in for the platform's Charset: the platform cannot be had.
package alcatel.tess.hometop.gateways.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A character set of the platform's fixed table, with static helpers to turn text into bytes
 * and to transcode bytes from one encoding to another (through java.nio, any encoding).
 */
public class Charset
{
	private final java.nio.charset.Charset cs;

	private Charset(java.nio.charset.Charset cs)
	{
		this.cs = cs;
	}

	/**
	 * The charsets the platform knows by itself: those that every Java platform has. Any
	 * other (GB2312, Big5, Shift_JIS...) is left to the callers' own converters.
	 */
	private static final java.nio.charset.Charset[] KNOWN = { StandardCharsets.US_ASCII, StandardCharsets.ISO_8859_1,
			StandardCharsets.UTF_8, StandardCharsets.UTF_16BE, StandardCharsets.UTF_16LE, StandardCharsets.UTF_16 };

	/**
	 * The charset of that name or alias, in any case, or null when the platform does not know it.
	 */
	public static Charset getCharset(String name)
	{
		for (java.nio.charset.Charset cs : KNOWN)
			if (cs.name().equalsIgnoreCase(name) || cs.aliases().stream().anyMatch(a -> a.equalsIgnoreCase(name)))
				return new Charset(cs);
		return null;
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

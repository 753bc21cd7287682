// Stand-in for the platform's Utils: the platform cannot be had.
package alcatel.tess.hometop.gateways.utils;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

/**
 * Miscellaneous text helpers.
 */
public class Utils
{
	private static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	/**
	 * A reversible encoding of s (URL-safe Base64 of its UTF-8 bytes); null for null.
	 */
	public static String encode(String s)
	{
		return s == null ? null : Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Appends the current GMT time in HTTP-date form, e.g. "Tue, 03 Jun 2008 11:05:30 GMT".
	 */
	public static StringBuffer getGMT(StringBuffer sb)
	{
		return sb.append(GMT.format(ZonedDateTime.now(ZoneOffset.UTC)));
	}

	/**
	 * s with only the ASCII letters A-Z lowered.
	 */
	public static String toASCIILowerCase(String s)
	{
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] >= 'A' && c[i] <= 'Z')
				c[i] += 'a' - 'A';
		}
		return new String(c);
	}

	/**
	 * header followed by a hex dump of b: 16 bytes a line, with offset and printable ASCII.
	 */
	public static String dumpByteArray(String header, byte[] b)
	{
		StringBuilder sb = new StringBuilder(header);
		for (int off = 0; off < b.length; off += 16) {
			sb.append(String.format("%08x  ", off));
			StringBuilder text = new StringBuilder();
			for (int i = off; i < off + 16; i++) {
				if (i < b.length) {
					sb.append(String.format("%02x ", b[i] & 0xff));
					text.append(b[i] >= 0x20 && b[i] < 0x7f ? (char) b[i] : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(text).append('\n');
		}
		return sb.toString();
	}
}

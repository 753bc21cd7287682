// Stand-in for the platform's Coder: the platform cannot be had.
package alcatel.tess.hometop.gateways.utils;

import java.nio.charset.StandardCharsets;

/**
 * Turns any text into a value safe to use unescaped in an LDAP DN.
 */
public class Coder
{
	/**
	 * The lower-case hex of the UTF-8 bytes of s.
	 */
	public static String uuencode(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}

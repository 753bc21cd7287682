// Stand-in for the platform's IPv6Utils: the platform cannot be had.
package alcatel.tess.hometop.gateways.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Puts IPv6 literals in one canonical text form (that of InetAddress.getHostAddress()), so
 * that different spellings of one address compare equal.
 */
public class IPv6Utils
{
	/**
	 * The url with its bracketed IPv6 host "[...]" in canonical form; other input unchanged.
	 */
	public static String formartIPv6Url(String url)
	{
		int open = url.indexOf('[');
		int close = url.indexOf(']', open + 1);
		if (open == -1 || close == -1)
			return url;
		String host = canonical(url.substring(open + 1, close));
		return host == null ? url : url.substring(0, open + 1) + host + url.substring(close);
	}

	/**
	 * The host, brackets removed, in canonical form when it is an IPv6 literal; other input
	 * unchanged.
	 */
	public static String formatIpv6Host(String host)
	{
		String bare = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
		String canon = canonical(bare);
		return canon == null ? host : canon;
	}

	/**
	 * The canonical form of an IPv6 literal, or null when s is not one.
	 */
	private static String canonical(String s)
	{
		if (s.indexOf(':') == -1)
			return null;
		try {
			// In brackets it is parsed as an IPv6 literal only, never looked up as a name.
			return InetAddress.getByName("[" + s + "]").getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}
}

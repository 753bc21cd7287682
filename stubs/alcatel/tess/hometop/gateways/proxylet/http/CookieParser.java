// Stand-in for the engine's cookie parser: the engine cannot be had.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpCookie;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Reads and writes cookies in the Set-Cookie syntax: name=value, then Domain, Path, Expires or
 * Max-Age, and Secure.
 */
public class CookieParser
{
	public static HttpCookie parse(String s) throws IOException
	{
		String[] parts = s.split(";");
		int eq = parts[0].indexOf('=');
		if (eq <= 0)
			throw new IOException("not a cookie: " + s);
		HttpCookie cookie = new HttpCookie(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim());
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			eq = part.indexOf('=');
			String name = (eq < 0 ? part : part.substring(0, eq)).trim().toLowerCase();
			String value = eq < 0 ? "" : part.substring(eq + 1).trim();
			try {
				if (name.equals("domain"))
					cookie.setDomain(value);
				else if (name.equals("path"))
					cookie.setPath(value);
				else if (name.equals("max-age"))
					cookie.setMaxAge(Integer.parseInt(value));
				else if (name.equals("expires") && cookie.getExpires() < 0)
					cookie.setExpires(ZonedDateTime.parse(value.replace('-', ' '), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli());
				else if (name.equals("secure"))
					cookie.setSecure(true);
			} catch (NumberFormatException | DateTimeParseException e) {
				throw new IOException("bad cookie attribute: " + part, e);
			}
		}
		return cookie;
	}

	/**
	 * The Set-Cookie text of the cookie; its lifetime is written as an expiry date.
	 */
	public static String toString(HttpCookie c)
	{
		StringBuilder sb = new StringBuilder(c.getName()).append('=').append(c.getValue());
		if (c.getDomain() != null)
			sb.append("; Domain=").append(c.getDomain());
		if (c.getPath() != null)
			sb.append("; Path=").append(c.getPath());
		if (c.getExpires() >= 0)
			sb.append("; Expires=").append(DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Instant.ofEpochMilli(c.getExpires()).atZone(ZoneOffset.UTC)));
		if (c.getSecure())
			sb.append("; Secure");
		return sb.toString();
	}
}

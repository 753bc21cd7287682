// Stand-in for the engine's HTTP headers: the engine cannot be had.
package com.caltarex.proxylet.http;

import alcatel.tess.hometop.gateways.proxylet.http.CookieParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The headers of a request or a response, in order; names compare ignoring case.
 */
public class HttpHeaders
{
	private final HttpRequest request;
	private final List<String[]> fields = new ArrayList<String[]>();

	public HttpHeaders(HttpRequest request)
	{
		this.request = request;
	}

	/**
	 * Every header as { name, value }, in order.
	 */
	public List<String[]> getFields()
	{
		return fields;
	}

	public String getHeader(String name)
	{
		for (String[] f : fields)
			if (f[0].equalsIgnoreCase(name))
				return f[1];
		return null;
	}

	/**
	 * Replaces every occurrence by one, at the place of the first, or adds it.
	 */
	public void setHeader(String name, String value)
	{
		for (int i = 0; i < fields.size(); i++)
			if (fields.get(i)[0].equalsIgnoreCase(name)) {
				fields.set(i, new String[] { name, value });
				removeFrom(i + 1, name);
				return;
			}
		addHeader(name, value);
	}

	public void addHeader(String name, String value)
	{
		fields.add(new String[] { name, value });
	}

	/**
	 * Removes every occurrence; returns the first value, or null.
	 */
	public String removeHeader(String name)
	{
		String value = getHeader(name);
		removeFrom(0, name);
		return value;
	}

	private void removeFrom(int start, String name)
	{
		for (int i = fields.size() - 1; i >= start; i--)
			if (fields.get(i)[0].equalsIgnoreCase(name))
				fields.remove(i);
	}

	public HttpSession getSession()
	{
		return request.getSession();
	}

	public HttpRequest getRequest()
	{
		return request;
	}

	/**
	 * The cookies of the Set-Cookie headers.
	 */
	public Enumeration getCookies()
	{
		List<HttpCookie> cookies = new ArrayList<HttpCookie>();
		for (String[] f : fields)
			if (f[0].equalsIgnoreCase("Set-Cookie")) {
				try {
					cookies.add(CookieParser.parse(f[1]));
				} catch (IOException e) {
					// a malformed Set-Cookie is not a cookie
				}
			}
		return Collections.enumeration(cookies);
	}

	/**
	 * The cookie of this name in the Cookie headers, or null.
	 */
	public HttpCookie getCookie(String name)
	{
		for (String[] f : fields)
			if (f[0].equalsIgnoreCase("Cookie"))
				for (String pair : f[1].split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0 && pair.substring(0, eq).trim().equals(name))
						return new HttpCookie(name, pair.substring(eq + 1).trim());
				}
		return null;
	}

	public void removeCookies()
	{
		removeFrom(0, "Set-Cookie");
	}

	/**
	 * The charset parameter of the Content-Type, or null.
	 */
	public String getCharacterEncoding()
	{
		String type = getHeader("Content-Type");
		if (type == null)
			return null;
		for (String param : type.split(";")) {
			int eq = param.indexOf('=');
			if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase("charset"))
				return param.substring(eq + 1).trim().replace("\"", "");
		}
		return null;
	}

	/**
	 * The media type of the Content-Type, without parameters, or null.
	 */
	public String getContentType()
	{
		String type = getHeader("Content-Type");
		return type == null ? null : type.split(";")[0].trim();
	}

	public void setContentType(String value)
	{
		setHeader("Content-Type", value);
	}

	/**
	 * The Content-Length, or -1 when absent.
	 */
	public int getContentLength()
	{
		String length = getHeader("Content-Length");
		return length == null ? -1 : Integer.parseInt(length.trim());
	}
}

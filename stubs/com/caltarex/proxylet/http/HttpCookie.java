// Stand-in for the engine's HTTP cookie: the engine cannot be had.
package com.caltarex.proxylet.http;

import java.io.Serializable;

/**
 * A cookie as a Set-Cookie header gives it. Its lifetime is kept as an expiry date, so that
 * {@link #getMaxAge()} counts down: Integer.MAX_VALUE for a session cookie, 0 or less once
 * expired.
 */
public class HttpCookie implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;
	private String domain;
	private String path;
	private long expires = -1;
	private boolean secure;

	public HttpCookie(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * Seconds left, Integer.MAX_VALUE for a session cookie.
	 */
	public int getMaxAge()
	{
		return expires < 0 ? Integer.MAX_VALUE : (int) Math.floorDiv(expires - System.currentTimeMillis(), 1000L);
	}

	public void setMaxAge(int seconds)
	{
		setExpires(System.currentTimeMillis() + seconds * 1000L);
	}

	/**
	 * The expiry date in milliseconds, -1 for a session cookie.
	 */
	public long getExpires()
	{
		return expires;
	}

	public void setExpires(long expires)
	{
		this.expires = Math.max(0, expires);
	}

	public boolean getSecure()
	{
		return secure;
	}

	public void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	public String toString()
	{
		return name + "=" + value;
	}
}

// Stand-in for the engine's HTTP URL: the engine cannot be had.
package com.caltarex.proxylet.http;

import java.net.URI;

/**
 * The absolute URL of a request.
 */
public class HttpURL
{
	private final String url;
	private final URI uri;

	public HttpURL(String url)
	{
		this.url = url;
		this.uri = URI.create(url);
	}

	public String getHost()
	{
		return uri.getHost();
	}

	public String getPath()
	{
		String path = uri.getRawPath();
		return path == null || path.isEmpty() ? "/" : path;
	}

	/**
	 * The path with the query.
	 */
	public String getFile()
	{
		return uri.getRawQuery() == null ? getPath() : getPath() + "?" + uri.getRawQuery();
	}

	public String getProtocol()
	{
		return uri.getScheme();
	}

	public String getAuthority()
	{
		return uri.getRawAuthority();
	}

	public String toString()
	{
		return url;
	}
}

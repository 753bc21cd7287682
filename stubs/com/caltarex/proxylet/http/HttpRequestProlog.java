// Stand-in for the engine's HTTP request line: the engine cannot be had.
package com.caltarex.proxylet.http;

/**
 * The request line of a request: method, URL and protocol.
 */
public class HttpRequestProlog
{
	private final HttpRequest request;
	private final String method;
	private final HttpURL url;
	private final String protocol;

	HttpRequestProlog(HttpRequest request, String method, HttpURL url, String protocol)
	{
		this.request = request;
		this.method = method;
		this.url = url;
		this.protocol = protocol;
	}

	public HttpSession getSession()
	{
		return request.getSession();
	}

	public HttpURL getURL()
	{
		return url;
	}

	public HttpRequest getRequest()
	{
		return request;
	}

	/**
	 * The response sent to the client when the proxylet answers itself (10005).
	 */
	public HttpResponse getResponse()
	{
		return request.getResponse();
	}

	public String getMethod()
	{
		return method;
	}

	public String getProtocol()
	{
		return protocol;
	}
}

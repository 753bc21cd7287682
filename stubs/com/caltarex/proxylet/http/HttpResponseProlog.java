// Stand-in for the engine's HTTP status line: the engine cannot be had.
package com.caltarex.proxylet.http;

/**
 * The status line of a response: protocol, status and reason (null: the status's own).
 */
public class HttpResponseProlog
{
	private final HttpResponse response;
	private String protocol = "HTTP/1.1";
	private int status = 200;
	private String reason;

	HttpResponseProlog(HttpResponse response)
	{
		this.response = response;
	}

	public HttpSession getSession()
	{
		return response.getSession();
	}

	public HttpURL getURL()
	{
		return response.getRequest().getProlog().getURL();
	}

	public HttpRequest getRequest()
	{
		return response.getRequest();
	}

	public HttpResponse getResponse()
	{
		return response;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getReason()
	{
		return reason;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
}

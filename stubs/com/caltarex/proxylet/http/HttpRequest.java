// Stand-in for the engine's HTTP request: the engine cannot be had.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The request of an exchange, with the response it gets and the attributes that last for the
 * exchange.
 */
public class HttpRequest
{
	private final HttpSession session;
	private final HttpRequestProlog prolog;
	private final HttpHeaders headers = new HttpHeaders(this);
	private final HttpBody body = new HttpBody(this, headers);
	private final HttpResponse response;
	private final Map<Object, Object> attributes = new HashMap<Object, Object>();

	public HttpRequest(HttpSession session, String method, HttpURL url, String protocol, ProxyletContext context)
	{
		this.session = session;
		this.prolog = new HttpRequestProlog(this, method, url, protocol);
		this.response = new HttpResponse(this, context);
	}

	public HttpSession getSession()
	{
		return session;
	}

	public HttpHeaders getHeaders()
	{
		return headers;
	}

	public HttpRequestProlog getProlog()
	{
		return prolog;
	}

	public HttpBody getBody()
	{
		return body;
	}

	public HttpResponse getResponse()
	{
		return response;
	}

	public Object getAttribute(Object key)
	{
		return attributes.get(key);
	}

	public void setAttribute(Object key, Object value)
	{
		attributes.put(key, value);
	}

	public Object removeAttribute(Object key)
	{
		return attributes.remove(key);
	}
}

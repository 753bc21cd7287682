// Stand-in for the engine's HTTP response: the engine cannot be had.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The response of an exchange, from the origin or prepared by a proxylet, with attributes
 * shared by the proxylets of the exchange.
 */
public class HttpResponse
{
	private final HttpRequest request;
	private final ProxyletContext context;
	private final HttpResponseProlog prolog = new HttpResponseProlog(this);
	private final HttpHeaders headers;
	private final HttpBody body;
	private final Map<Object, Object> attributes = new HashMap<Object, Object>();

	HttpResponse(HttpRequest request, ProxyletContext context)
	{
		this.request = request;
		this.context = context;
		this.headers = new HttpHeaders(request);
		this.body = new HttpBody(request, headers);
	}

	public HttpRequest getRequest()
	{
		return request;
	}

	public HttpResponse getResponse()
	{
		return this;
	}

	public HttpBody getBody()
	{
		return body;
	}

	public HttpSession getSession()
	{
		return request.getSession();
	}

	public HttpResponseProlog getProlog()
	{
		return prolog;
	}

	public HttpHeaders getHeaders()
	{
		return headers;
	}

	public ProxyletContext getProxyletContext()
	{
		return context;
	}

	public Object getAttribute(Object key)
	{
		return attributes.get(key);
	}

	public void setAttribute(Object key, Object value)
	{
		attributes.put(key, value);
	}

	/**
	 * Content-Length := the body's size.
	 */
	public void setContentLength()
	{
		headers.setHeader("Content-Length", String.valueOf(body.getSize()));
	}
}

// Stand-in for the engine's session event: the engine cannot be had.
package com.caltarex.proxylet.http.event;

import com.caltarex.proxylet.http.HttpSession;

/**
 * The start or end of an HTTP session.
 */
public class HttpSessionEvent
{
	private final HttpSession session;

	public HttpSessionEvent(HttpSession session)
	{
		this.session = session;
	}

	public HttpSession getSession()
	{
		return session;
	}
}

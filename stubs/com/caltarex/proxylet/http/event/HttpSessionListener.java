// Stand-in for the engine's session listener interface: the engine cannot be had.
package com.caltarex.proxylet.http.event;

/**
 * Told by the engine when an HTTP session starts and ends.
 */
public interface HttpSessionListener
{
	void sessionCreated(HttpSessionEvent event);

	void sessionDestroyed(HttpSessionEvent event);
}

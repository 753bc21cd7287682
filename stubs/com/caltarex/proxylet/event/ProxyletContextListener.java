// Stand-in for the engine's context listener interface: the engine cannot be had.
package com.caltarex.proxylet.event;

/**
 * Attached by the engine to a context: gets every event fired on it, and its end.
 */
public interface ProxyletContextListener
{
	void contextEvent(ProxyletContextEvent event);

	void contextDestroyed(ProxyletContextEvent event);
}

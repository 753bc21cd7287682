// Stand-in for the engine's event listener interface: the engine cannot be had.
package com.caltarex.proxylet.event;

/**
 * A proxylet told by the engine of the abort, disconnection or time-out of an exchange.
 */
public interface ProxyletEventListener
{
	void proxyletEvent(ProxyletEvent event);
}

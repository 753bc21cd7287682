// Stand-in for the engine's DisconnectionEvent: the engine cannot be had.
package com.caltarex.proxylet.http.event;

import com.caltarex.proxylet.event.ProxyletEvent;

/**
 * The client or the origin server closed its connection during the exchange.
 */
public class DisconnectionEvent extends ProxyletEvent
{
	private final boolean client;

	public DisconnectionEvent(Object source, Object data, boolean client)
	{
		super(source, data);
		this.client = client;
	}

	public boolean clientDisconnected()
	{
		return client;
	}

	public boolean serverDisconnected()
	{
		return !client;
	}
}

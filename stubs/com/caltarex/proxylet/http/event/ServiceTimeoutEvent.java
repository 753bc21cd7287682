// Stand-in for the engine's ServiceTimeoutEvent: the engine cannot be had.
package com.caltarex.proxylet.http.event;

import com.caltarex.proxylet.event.ProxyletEvent;

/**
 * The origin server did not answer in time.
 */
public class ServiceTimeoutEvent extends ProxyletEvent
{
	public ServiceTimeoutEvent(Object source, Object data)
	{
		super(source, data);
	}
}

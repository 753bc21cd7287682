// Stand-in for the engine's AbortEvent: the engine cannot be had.
package com.caltarex.proxylet.http.event;

import com.caltarex.proxylet.event.ProxyletEvent;

/**
 * The exchange was aborted.
 */
public class AbortEvent extends ProxyletEvent
{
	public AbortEvent(Object source, Object data)
	{
		super(source, data);
	}
}

// Stand-in for the engine's context event: the engine cannot be had.
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletContext;

import java.util.EventObject;

/**
 * An event fired on a context, reaching all of its context listeners.
 */
public class ProxyletContextEvent extends EventObject
{
	private final ProxyletContext context;

	public ProxyletContextEvent(Object source, ProxyletContext context)
	{
		super(source);
		this.context = context;
	}

	public ProxyletContext getProxyletContext()
	{
		return context;
	}
}

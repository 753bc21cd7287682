// Stand-in for the engine's exchange event: the engine cannot be had.
package com.caltarex.proxylet.event;

import java.util.EventObject;

/**
 * An event on an HTTP exchange; its data is the exchange's response.
 */
public class ProxyletEvent extends EventObject
{
	private final Object data;

	public ProxyletEvent(Object source, Object data)
	{
		super(source);
		this.data = data;
	}

	public Object getProxyletData()
	{
		return data;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + getSource() + "]";
	}
}

// Stand-in for the engine's config event: the engine cannot be had.
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletConfig;

/**
 * Names the parameters that changed in a config, which already holds the new values.
 */
public class ProxyletConfigEvent
{
	private final ProxyletConfig config;
	private final String[] changed;

	public ProxyletConfigEvent(ProxyletConfig config, String[] changed)
	{
		this.config = config;
		this.changed = changed;
	}

	public String[] getChangedParameters()
	{
		return changed;
	}

	public ProxyletConfig getProxyletConfig()
	{
		return config;
	}

	public String toString()
	{
		return "ProxyletConfigEvent[" + String.join(",", changed) + "]";
	}
}

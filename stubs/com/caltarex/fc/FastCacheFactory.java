// Stand-in for the platform's FastCache client: the platform cannot be had.
package com.caltarex.fc;

import alcatel.tess.hometop.gateways.utils.Traces;

import java.io.IOException;

/**
 * Makes the {@link FastCache} clients: one shared client of the platform's default database,
 * or a new one of a given server.
 */
public class FastCacheFactory
{
	private static final FastCacheFactory instance = new FastCacheFactory();
	private FastCache defaultCache;

	/**
	 * The factory; there is only one kind ("FastCache"), so the name is not used.
	 */
	public static FastCacheFactory getInstance(String name)
	{
		return instance;
	}

	public synchronized FastCache getDefaultFastCache()
	{
		if (defaultCache == null)
			defaultCache = new FastCache(null);
		return defaultCache;
	}

	/**
	 * A client connected to the given server, or null when it can not be reached.
	 */
	public FastCache newFastCache(FCAddress a)
	{
		FastCache fc = new FastCache(a);
		try {
			fc.open();
			return fc;
		} catch (IOException e) {
			Traces.pxlet.logWarn("can not connect to fast cache on " + a, e);
			return null;
		}
	}
}

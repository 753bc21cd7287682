// Stand-in for the engine's monitor: the engine cannot be had.
package com.caltarex.proxylet.mgmt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the monitorables registered in a context.
 */
public class Monitor
{
	private final List<Monitorable> monitorables = new CopyOnWriteArrayList<Monitorable>();

	public void registerMonitorable(Monitorable m)
	{
		if (!monitorables.contains(m))
			monitorables.add(m);
	}

	public List<Monitorable> getMonitorables()
	{
		return monitorables;
	}
}

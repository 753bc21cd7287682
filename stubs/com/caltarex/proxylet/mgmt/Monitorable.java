// Stand-in for the engine's management interface: the engine cannot be had.
package com.caltarex.proxylet.mgmt;

/**
 * Counters that management polls, and the commands it sends (0 resets them).
 */
public interface Monitorable
{
	int getMajorVersion();

	int getMinorVersion();

	int[] getCounters();

	void commandEvent(CommandEvent event);
}

// Stand-in for the engine's management command: the engine cannot be had.
package com.caltarex.proxylet.mgmt;

/**
 * A command sent by management to a monitorable.
 */
public class CommandEvent
{
	private final int id;

	public CommandEvent(int id)
	{
		this.id = id;
	}

	public int getCommandId()
	{
		return id;
	}
}

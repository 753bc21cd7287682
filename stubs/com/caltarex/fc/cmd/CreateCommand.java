// Stand-in for the platform's FastCache client: the platform cannot be had.
package com.caltarex.fc.cmd;

import com.caltarex.dbase.server.DbaseConnection;
import com.caltarex.fc.FCAbsoluteTimer;
import com.caltarex.fc.FCCommand;

/**
 * Creates an entry that expires at the timer's time (no timer: never).
 */
public class CreateCommand extends FCCommand
{
	/**
	 * @param replace true: an existing entry is replaced; false: the command fails on it
	 * @param x not used (meaning not known)
	 */
	public CreateCommand(int table, byte[] key, byte[] value, FCAbsoluteTimer timer, boolean replace, Object x)
	{
		super(replace ? DbaseConnection.FORCE : DbaseConnection.PUT, table, key, value,
			timer == null ? 0 : Math.max(1, timer.getExpiryTime() - System.currentTimeMillis()));
	}
}

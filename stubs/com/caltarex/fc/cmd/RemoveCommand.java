// Stand-in for the platform's FastCache client: the platform cannot be had.
package com.caltarex.fc.cmd;

import com.caltarex.dbase.server.DbaseConnection;
import com.caltarex.fc.FCCommand;

/**
 * Removes an entry; fails when there is none.
 */
public class RemoveCommand extends FCCommand
{
	/**
	 * @param x not used (meaning not known)
	 */
	public RemoveCommand(int table, byte[] key, Object x)
	{
		super(DbaseConnection.REMOVE, table, key, null, 0);
	}
}

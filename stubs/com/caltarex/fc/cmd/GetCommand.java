// Stand-in for the platform's FastCache client: the platform cannot be had.
package com.caltarex.fc.cmd;

import com.caltarex.dbase.server.DbaseConnection;
import com.caltarex.fc.FCCommand;

/**
 * Reads the value of an entry.
 */
public class GetCommand extends FCCommand
{
	/**
	 * The last two arguments' meaning is not known; they are not used.
	 */
	public GetCommand(int table, byte[] key, int n, Object x)
	{
		super(DbaseConnection.GET, table, key, null, 0);
	}

	/**
	 * The value read by a successful execution, or null.
	 */
	public byte[] getValue()
	{
		return result;
	}
}

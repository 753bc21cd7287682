// Stand-in for the platform's FastCache client: the platform cannot be had.
package com.caltarex.fc;

/**
 * A request on one entry of a table, run by {@link FastCache#execute}.
 */
public class FCCommand
{
	final int op;
	final int table;
	final byte[] key;
	final byte[] value;
	final long lifetime;
	/** The value read by a successful get. */
	protected byte[] result;

	/**
	 * @param op a {@link com.caltarex.dbase.server.DbaseConnection} request code
	 * @param lifetime in ms, 0 for none
	 */
	protected FCCommand(int op, int table, byte[] key, byte[] value, long lifetime)
	{
		this.op = op;
		this.table = table;
		this.key = key;
		this.value = value;
		this.lifetime = lifetime;
	}

	public byte[] getKey()
	{
		return key;
	}
}

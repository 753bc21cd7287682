// Stand-in for the platform's engine state records: the platform cannot be had.
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.server.DbaseConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The state of an engine instance: its name and its monitor counters, kept in table
 * {@link #TABLE} of the platform database at its default address, under
 * {@code /<farm>/<group>/<instance>}. The record is the instance name (UTF) then the
 * number of counters and the counters (ints).
 */
public class AppState
{
	public static final int TABLE = 10;
	private static final DbaseConnection dbase = new DbaseConnection(null, 0);

	private final String instance;
	private final int[] counters;

	public AppState(String instance, int[] counters)
	{
		this.instance = instance;
		this.counters = counters;
	}

	/**
	 * Decodes a record read under the given key.
	 */
	public AppState(byte[] key, byte[] contents) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(contents));
		instance = in.readUTF();
		counters = new int[in.readInt()];
		for (int i = 0; i < counters.length; i++)
			counters[i] = in.readInt();
	}

	public String getInstance()
	{
		return instance;
	}

	public int[] getCounters()
	{
		return counters;
	}

	/**
	 * Writes (creates or replaces) this state under {@code /<farm>/<group>/<instance>} for
	 * maxAge seconds (0: no expiry).
	 */
	public void store(String farm, String group, int maxAge) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(instance);
		out.writeInt(counters.length);
		for (int c : counters)
			out.writeInt(c);
		out.flush();
		byte[] key = ("/" + farm + "/" + group + "/" + instance).getBytes();
		dbase.request(DbaseConnection.FORCE, TABLE, key, bytes.toByteArray(), maxAge * 1000L, null);
	}
}

// Stand-in for the platform database client: the platform cannot be had.
package com.caltarex.dbase.api;

import alcatel.tess.hometop.gateways.GWUtils;

import com.caltarex.dbase.server.DbaseConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A client of the platform database at its default address ({@link GWUtils}): reads entries
 * of any table and listens to the changes of one table. The connections open on first use
 * and again after a failure or {@link #disconnect()}.
 */
public class FastCache
{
	/**
	 * A change of a listened table: 1 created, 2 updated, 4 removed or expired.
	 */
	public static class Entry
	{
		private final int event;
		private final byte[] key;
		private final byte[] value;

		Entry(int event, byte[] key, byte[] value)
		{
			this.event = event;
			this.key = key;
			this.value = value;
		}

		public byte[] getKey()
		{
			return key;
		}

		/**
		 * The new value for events 1 and 2, null for 4.
		 */
		public byte[] getValue()
		{
			return value;
		}

		public int getEvent()
		{
			return event;
		}
	}

	private final DbaseConnection requests = new DbaseConnection(null, 0);
	private volatile DbaseConnection events;
	private int table;
	private int mask;

	public FastCache() throws FastCacheException
	{
		if (GWUtils.getDbaseAddress() == null)
			throw new FastCacheException(-2, "platform database address not configured");
	}

	public byte[] get(int table, byte[] key) throws FastCacheException
	{
		List<byte[]> data = new ArrayList<byte[]>();
		int status;
		try {
			status = requests.request(DbaseConnection.GET, table, key, null, 0, data);
		} catch (IOException e) {
			throw new FastCacheException(-2, "platform database not reachable: " + e.getMessage());
		}
		if (status == DbaseConnection.NO_ENTRY)
			throw new FastCacheException(-7, "no such entry");
		if (status != 0)
			throw new FastCacheException(status, "request failed");
		return data.get(0);
	}

	public void disconnect()
	{
		requests.close();
		DbaseConnection e = events;
		events = null;
		if (e != null)
			e.close();
	}

	/**
	 * Selects the table and the events (a mask of 1, 2, 4) that {@link #activateListener()}
	 * listens to; the last argument is not used.
	 */
	public void setListenCriteria(int table, int mask, Object x)
	{
		this.table = table;
		this.mask = mask;
	}

	public void activateListener() throws FastCacheException
	{
		if (events != null)
			events.close();
		DbaseConnection e = new DbaseConnection(null, 0);
		try {
			e.request(DbaseConnection.LISTEN, table, null, null, mask, null);
		} catch (IOException ex) {
			throw new FastCacheException(-2, "platform database not reachable: " + ex.getMessage());
		}
		events = e;
	}

	/**
	 * Blocks until the next change of the listened table.
	 */
	public Entry getEvent() throws FastCacheException
	{
		DbaseConnection e = events;
		if (e == null)
			throw new FastCacheException(-2, "listener not active");
		List<byte[]> data = new ArrayList<byte[]>();
		try {
			int event = e.readEvent(data);
			return new Entry(event, data.get(0), data.get(1));
		} catch (IOException ex) {
			throw new FastCacheException(-2, "listener connection broken: " + ex.getMessage());
		}
	}
}

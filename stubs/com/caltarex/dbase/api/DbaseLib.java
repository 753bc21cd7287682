// Stand-in for the platform database client: the platform cannot be had.
package com.caltarex.dbase.api;

import com.caltarex.dbase.server.DbaseConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A client of one table of the platform database (the table is the client id given to the
 * constructor), connected explicitly to a server. Lifetimes are in seconds, 0 for none.
 */
public class DbaseLib
{
	private final int table;
	private DbaseConnection dbase;

	public DbaseLib(int dbId)
	{
		this.table = dbId;
	}

	public synchronized boolean isConnected()
	{
		return dbase != null && dbase.isOpen();
	}

	public synchronized void connect(String host, int port) throws DbaseException
	{
		disconnect();
		DbaseConnection c = new DbaseConnection(host, port);
		try {
			c.open();
		} catch (IOException e) {
			throw new DbaseException(-2, "can not connect to " + host + ":" + port + ": " + e.getMessage());
		}
		dbase = c;
	}

	public synchronized void disconnect()
	{
		if (dbase != null)
			dbase.close();
		dbase = null;
	}

	public byte[] get(byte[] key) throws DbaseException
	{
		return request(DbaseConnection.GET, key, null, 0).get(0);
	}

	/**
	 * Creates an entry; -14 when the key exists.
	 */
	public void put(byte[] key, byte[] value, int maxAge) throws DbaseException
	{
		request(DbaseConnection.PUT, key, value, maxAge * 1000L);
	}

	/**
	 * Replaces the value of an existing entry and renews its lifetime; -13 when absent.
	 */
	public void update(byte[] key, byte[] value) throws DbaseException
	{
		request(DbaseConnection.UPDATE, key, value, 0);
	}

	/**
	 * Creates or replaces an entry.
	 */
	public void forceUpdate(byte[] key, byte[] value, int maxAge) throws DbaseException
	{
		request(DbaseConnection.FORCE, key, value, maxAge * 1000L);
	}

	public void remove(byte[] key) throws DbaseException
	{
		request(DbaseConnection.REMOVE, key, null, 0);
	}

	/**
	 * Renews the entry's lifetime; -13 when absent.
	 */
	public void keepAlive(byte[] key) throws DbaseException
	{
		request(DbaseConnection.KEEPALIVE, key, null, -1);
	}

	/**
	 * The keys of the table; the filter is not supported (callers pass null: all keys).
	 */
	public Vector<byte[]> list(Object filter) throws DbaseException
	{
		return new Vector<byte[]>(request(DbaseConnection.LIST, null, null, 0));
	}

	private synchronized List<byte[]> request(int op, byte[] key, byte[] value, long lifetime) throws DbaseException
	{
		if (dbase == null)
			throw new DbaseException(-2, "not connected");
		List<byte[]> data = new ArrayList<byte[]>();
		int status;
		try {
			status = dbase.request(op, table, key, value, lifetime, data);
		} catch (IOException e) {
			throw new DbaseException(-4, "connection to the platform database broken: " + e.getMessage());
		}
		if (status == DbaseConnection.NO_ENTRY)
			throw new DbaseException(status, "no such entry");
		if (status == DbaseConnection.EXISTS)
			throw new DbaseException(status, "entry exists");
		if (status != 0)
			throw new DbaseException(status, "request failed");
		return data;
	}
}

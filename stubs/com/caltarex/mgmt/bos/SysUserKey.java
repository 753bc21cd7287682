// Stand-in for the platform's user registry: the platform cannot be had.
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.server.DbaseConnection;

import java.io.IOException;
import java.util.Arrays;

/**
 * The key of a registered user's record: {@code <ip>/<clid>/<unique id>} in UTF-8 (an empty
 * clid when unknown). Its IP part is {@code <ip>}, its clid part {@code <ip>/<clid>}, so the
 * clid part is one byte longer than the IP part when the user was stored without a clid.
 */
public class SysUserKey
{
	final byte[] key;
	private final byte[] ipKey;
	private final byte[] clidKey;

	SysUserKey(byte[] key)
	{
		this.key = key;
		int first = 0;
		while (key[first] != '/')
			first++;
		int last = key.length - 1;
		while (key[last] != '/')
			last--;
		ipKey = Arrays.copyOf(key, first);
		clidKey = Arrays.copyOf(key, last);
	}

	public byte[] getIpKey()
	{
		return ipKey;
	}

	public byte[] getClidKey()
	{
		return clidKey;
	}

	/**
	 * Renews the record for maxAge seconds (0: no expiry).
	 */
	public void keepAlive(int maxAge) throws IOException
	{
		if (SysUser.request(DbaseConnection.KEEPALIVE, key, null, maxAge * 1000L, null) != 0)
			throw new IOException("user no longer registered: " + this);
	}

	public String toString()
	{
		return new String(key, SysUser.UTF8);
	}
}

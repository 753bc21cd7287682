// Stand-in for the platform's FastCache client: the platform cannot be had.
package com.caltarex.fc;

import com.caltarex.dbase.server.DbaseConnection;
import com.caltarex.fc.event.FCCommandListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A command-style client of the platform database, made by {@link FastCacheFactory}. Its
 * connection opens on first use and again after a failure.
 */
public class FastCache
{
	private final DbaseConnection dbase;
	private ExecutorService async;

	/**
	 * @param address the server, or null for the platform's default address
	 */
	FastCache(FCAddress address)
	{
		dbase = address == null ? new DbaseConnection(null, 0) : new DbaseConnection(address.host, address.port);
	}

	void open() throws IOException
	{
		dbase.open();
	}

	/**
	 * Runs a command now. Returns false when a get finds no entry yet (to be retried later).
	 */
	public boolean execute(FCCommand c) throws FCException
	{
		List<byte[]> data = new ArrayList<byte[]>();
		int status;
		try {
			status = dbase.request(c.op, c.table, c.key, c.value, c.lifetime, data);
		} catch (IOException e) {
			throw new FCException("platform database not reachable: " + e.getMessage(), e);
		}
		if (status == DbaseConnection.NO_ENTRY && c.op == DbaseConnection.GET)
			return false;
		if (status == DbaseConnection.NO_ENTRY)
			throw new FCException("no such entry");
		if (status == DbaseConnection.EXISTS)
			throw new FCException("entry exists");
		if (status != 0)
			throw new FCException("command failed with status " + status);
		if (!data.isEmpty())
			c.result = data.get(0);
		return true;
	}

	/**
	 * Runs a command in the background, then calls the listener once.
	 */
	public void execute(FCCommand c, FCCommandListener l)
	{
		synchronized (this) {
			if (async == null) {
				async = Executors.newSingleThreadExecutor(r -> {
					Thread t = new Thread(r, "FastCache");
					t.setDaemon(true);
					return t;
				});
			}
		}
		async.execute(() -> {
			try {
				execute(c);
			} catch (FCException e) {
				l.commandFailed(this, c, e);
				return;
			}
			l.commandCompleted(this, c);
		});
	}
}

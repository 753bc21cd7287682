// Stand-in for the platform database server: the platform cannot be had.
package com.caltarex.dbase.server;

import alcatel.tess.hometop.gateways.utils.Traces;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The platform's shared database: numbered tables of key to value on a loopback port, each
 * entry with a lifetime (0: none) that a keep-alive or an update renews and after which it
 * expires. Changes are pushed to the listeners of their table: 1 created, 2 updated,
 * 4 removed or expired. The protocol is described in {@link DbaseConnection}.
 * <p>
 * Usage: {@code java com.caltarex.dbase.server.DbaseServer <port>} (0: a free port); prints
 * the bound port and serves until killed.
 */
public class DbaseServer
{
	private final ServerSocket server;
	private final Map<Integer, TreeMap<String, Entry>> tables = new HashMap<Integer, TreeMap<String, Entry>>();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final Set<Socket> clients = new HashSet<Socket>();
	private volatile boolean closed;
	private volatile int failedOp, failure;
	private final Thread acceptor;

	private static class Entry
	{
		byte[] value;
		long lifetime;
		long expires;

		Entry(byte[] value, long lifetime)
		{
			this.value = value;
			this.lifetime = lifetime;
			renew();
		}

		void renew()
		{
			expires = System.currentTimeMillis() + lifetime;
		}
	}

	private static class Listener
	{
		final int table;
		final int mask;
		final DataOutputStream out;

		Listener(int table, int mask, DataOutputStream out)
		{
			this.table = table;
			this.mask = mask;
			this.out = out;
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		if (args.length != 1) {
			System.out.println("usage: java " + DbaseServer.class.getName() + " <port>");
			System.exit(1);
		}
		DbaseServer server = start(Integer.parseInt(args[0]));
		System.out.println(server.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}

	/**
	 * Starts a server on 127.0.0.1 at the given port (0: a free port).
	 */
	public static DbaseServer start(int port) throws IOException
	{
		return new DbaseServer(port);
	}

	private DbaseServer(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = daemon("DbaseServer-accept", this::accept);
		daemon("DbaseServer-expiry", this::sweep);
		Traces.def.logInfo("platform database listening on 127.0.0.1:" + getPort());
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/**
	 * Stops serving; the port is free once this returns (the accepting thread has let go of it).
	 */
	public void close()
	{
		closed = true;
		try {
			server.close();
			acceptor.join(1000);
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * From now on answers the requests of the given operation ({@link DbaseConnection#GET}...)
	 * with the given status, as a store out of order for it; status 0 serves them again.
	 */
	public void fail(int op, int status)
	{
		failedOp = op;
		failure = status;
	}

	private static Thread daemon(String name, Runnable r)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void accept()
	{
		while (!closed) {
			try {
				Socket s = server.accept();
				synchronized (this) {
					// a connection that came in while the server was closing is refused
					if (closed) {
						s.close();
						return;
					}
					clients.add(s);
				}
				daemon("DbaseServer-client", () -> serve(s));
			} catch (IOException e) {
				if (!closed)
					Traces.def.logWarn("platform database: accept failed", e);
			}
		}
	}

	private void sweep()
	{
		while (!closed) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				expire();
			}
		}
	}

	private void serve(Socket s)
	{
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				int op;
				try {
					op = in.readInt();
				} catch (EOFException e) {
					return;
				}
				int table = in.readInt();
				byte[] key = DbaseConnection.readBytes(in);
				byte[] value = DbaseConnection.readBytes(in);
				long lifetime = in.readLong();
				if (op == DbaseConnection.LISTEN) {
					listen(new Listener(table, (int) lifetime, out), in);
					return;
				}
				List<byte[]> data = new ArrayList<byte[]>();
				int status = execute(op, table, key, value, lifetime, data);
				out.writeInt(status);
				out.writeInt(data.size());
				for (byte[] item : data)
					DbaseConnection.writeBytes(out, item);
				out.flush();
			}
		} catch (IOException e) {
			if (!closed)
				Traces.def.logDebug("platform database: client connection closed: " + e);
		} finally {
			synchronized (this) {
				clients.remove(s);
			}
		}
	}

	/**
	 * Acknowledges a listen request, then pushes the table's changes until the client leaves.
	 */
	private void listen(Listener l, DataInputStream in) throws IOException
	{
		synchronized (this) {
			l.out.writeInt(0);
			l.out.writeInt(0);
			l.out.flush();
			listeners.add(l);
		}
		try {
			while (in.read() >= 0)
				;
		} finally {
			synchronized (this) {
				listeners.remove(l);
			}
		}
	}

	private synchronized int execute(int op, int table, byte[] k, byte[] value, long lifetime, List<byte[]> data)
	{
		expire();
		if (op == failedOp && failure != 0)
			return failure;
		TreeMap<String, Entry> t = tables.computeIfAbsent(table, n -> new TreeMap<String, Entry>());
		String key = k == null ? null : new String(k, StandardCharsets.ISO_8859_1);
		Entry e = key == null ? null : t.get(key);
		switch (op) {
		case DbaseConnection.GET:
			if (e == null)
				return DbaseConnection.NO_ENTRY;
			data.add(e.value);
			return 0;
		case DbaseConnection.PUT:
			if (e != null)
				return DbaseConnection.EXISTS;
			t.put(key, new Entry(value, lifetime));
			fire(table, DbaseConnection.CREATED, k, value);
			return 0;
		case DbaseConnection.UPDATE:
			if (e == null)
				return DbaseConnection.NO_ENTRY;
			e.value = value;
			e.renew();
			fire(table, DbaseConnection.UPDATED, k, value);
			return 0;
		case DbaseConnection.FORCE:
			t.put(key, new Entry(value, lifetime));
			fire(table, e == null ? DbaseConnection.CREATED : DbaseConnection.UPDATED, k, value);
			return 0;
		case DbaseConnection.REMOVE:
			if (e == null)
				return DbaseConnection.NO_ENTRY;
			t.remove(key);
			fire(table, DbaseConnection.REMOVED, k, null);
			return 0;
		case DbaseConnection.KEEPALIVE:
			if (e == null)
				return DbaseConnection.NO_ENTRY;
			if (lifetime >= 0)
				e.lifetime = lifetime;
			e.renew();
			return 0;
		case DbaseConnection.LIST:
			for (String name : t.keySet())
				data.add(name.getBytes(StandardCharsets.ISO_8859_1));
			return 0;
		default:
			return -1;
		}
	}

	private void expire()
	{
		long now = System.currentTimeMillis();
		for (Map.Entry<Integer, TreeMap<String, Entry>> t : tables.entrySet()) {
			Iterator<Map.Entry<String, Entry>> it = t.getValue().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Entry> e = it.next();
				if (e.getValue().lifetime > 0 && e.getValue().expires <= now) {
					it.remove();
					fire(t.getKey(), DbaseConnection.REMOVED, e.getKey().getBytes(StandardCharsets.ISO_8859_1), null);
				}
			}
		}
	}

	private void fire(int table, int event, byte[] key, byte[] value)
	{
		Iterator<Listener> it = listeners.iterator();
		while (it.hasNext()) {
			Listener l = it.next();
			if (l.table != table || (l.mask & event) == 0)
				continue;
			try {
				l.out.writeInt(event);
				DbaseConnection.writeBytes(l.out, key);
				DbaseConnection.writeBytes(l.out, value);
				l.out.flush();
			} catch (IOException e) {
				it.remove();
			}
		}
	}
}

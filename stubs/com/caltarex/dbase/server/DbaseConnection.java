// Stand-in for the platform database's wire protocol: the platform cannot be had.
package com.caltarex.dbase.server;

import alcatel.tess.hometop.gateways.GWUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * The client side of {@link DbaseServer}'s protocol, shared by the database clients.
 * A request is {@code int op, int table, bytes key, bytes value, long lifetime} (bytes:
 * an int length, -1 for null, then the bytes; lifetime in ms, 0 for none); the reply is
 * {@code int status, int count} followed by {@code count} bytes items (the value for
 * {@link #GET}, the keys for {@link #LIST}). After a {@link #LISTEN} request (lifetime
 * field: the event mask) the server pushes {@code int event, bytes key, bytes value} on
 * that connection. The connection opens on first use and closes on an I/O error, so the
 * next request opens it again. A null host means the platform's default address
 * ({@link GWUtils#getDbaseAddress()}, {@link GWUtils#getDbasePort()}).
 */
public class DbaseConnection
{
	public static final int GET = 1;
	public static final int PUT = 2;
	public static final int UPDATE = 3;
	public static final int FORCE = 4;
	public static final int REMOVE = 5;
	public static final int KEEPALIVE = 6;
	public static final int LIST = 7;
	public static final int LISTEN = 8;

	public static final int NO_ENTRY = -13;
	public static final int EXISTS = -14;

	public static final int CREATED = 1;
	public static final int UPDATED = 2;
	public static final int REMOVED = 4;

	private final String host;
	private final int port;
	private Socket socket;
	private String target;
	private DataInputStream in;
	private DataOutputStream out;

	public DbaseConnection(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/**
	 * Opens the connection unless it is open; one to the default address is opened again when
	 * that address has changed since (the engine was configured anew).
	 */
	public synchronized void open() throws IOException
	{
		String h = host;
		int p = port;
		if (h == null) {
			h = GWUtils.getDbaseAddress();
			p = GWUtils.getDbasePort();
			if (h == null)
				throw new IOException("platform database address not configured");
		}
		if (socket != null && target.equals(h + ":" + p))
			return;
		close();
		socket = new Socket(h, p);
		target = h + ":" + p;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public synchronized boolean isOpen()
	{
		return socket != null;
	}

	public void close()
	{
		Socket s;
		synchronized (this) {
			s = socket;
			socket = null;
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sends a request and returns the reply's status (0: done); the reply's items are added to
	 * {@code data} when it is not null.
	 */
	public synchronized int request(int op, int table, byte[] key, byte[] value, long lifetime, List<byte[]> data) throws IOException
	{
		open();
		try {
			out.writeInt(op);
			out.writeInt(table);
			writeBytes(out, key);
			writeBytes(out, value);
			out.writeLong(lifetime);
			out.flush();
			int status = in.readInt();
			for (int n = in.readInt(); n > 0; n--) {
				byte[] item = readBytes(in);
				if (data != null)
					data.add(item);
			}
			return status;
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/**
	 * On a listening connection, blocks until the next change and returns its event; its key and
	 * value (null for a removal) are added to {@code data}.
	 */
	public int readEvent(List<byte[]> data) throws IOException
	{
		DataInputStream input;
		synchronized (this) {
			input = in;
		}
		try {
			int event = input.readInt();
			data.add(readBytes(input));
			data.add(readBytes(input));
			return event;
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	static void writeBytes(DataOutputStream out, byte[] b) throws IOException
	{
		if (b == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(b.length);
		out.write(b);
	}

	static byte[] readBytes(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		if (length < 0)
			return null;
		byte[] b = new byte[length];
		in.readFully(b);
		return b;
	}
}

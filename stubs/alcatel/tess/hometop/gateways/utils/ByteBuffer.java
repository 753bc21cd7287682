// Stand-in for the platform's ByteBuffer: the platform cannot be had.
package alcatel.tess.hometop.gateways.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A growable byte array filled from input streams.
 */
public class ByteBuffer
{
	private byte[] buf;
	private int size;

	public ByteBuffer(int capacity)
	{
		buf = new byte[Math.max(capacity, 1)];
	}

	/**
	 * Reads up to len bytes from in with one read, at most the room left in the internal array
	 * (which doubles once full), and appends them; returns the count read, or -1 at the end of
	 * the stream. The two flags are not used.
	 */
	public int append(InputStream in, int len, boolean a, boolean b) throws IOException
	{
		if (size == buf.length)
			buf = Arrays.copyOf(buf, 2 * buf.length);
		int n = in.read(buf, size, Math.min(len, buf.length - size));
		if (n > 0)
			size += n;
		return n;
	}

	/**
	 * The capacity of the internal array.
	 */
	public int bufferSize()
	{
		return buf.length;
	}

	/**
	 * With copy false, the internal array itself, whose first size() bytes are valid.
	 */
	public byte[] toByteArray(boolean copy)
	{
		return copy ? Arrays.copyOf(buf, size) : buf;
	}

	public int size()
	{
		return size;
	}
}

// Stand-in for the engine's HTTP body: the engine cannot be had.
package com.caltarex.proxylet.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The body of a request or a response, or the chunk of it that a streamed proxylet handles.
 */
public class HttpBody
{
	private final HttpRequest request;
	private final HttpHeaders headers;
	private byte[] content = new byte[0];
	private int size;
	private ChunkInputStream input;

	public HttpBody(HttpRequest request, HttpHeaders headers)
	{
		this.request = request;
		this.headers = headers;
	}

	public HttpResponse getResponse()
	{
		return request.getResponse();
	}

	public HttpRequest getRequest()
	{
		return request;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * The content as the proxylet being called received it: a streamed proxylet's stream keeps
	 * yielding the chunks that follow.
	 */
	public InputStream getInputStream()
	{
		if (input == null)
			input = new ChunkInputStream(getContent());
		return input;
	}

	/**
	 * After {@link #clearContent()}, the bytes written become the content.
	 */
	public OutputStream getOutputStream()
	{
		return new OutputStream()
		{
			public void write(int b)
			{
				appendContent(new byte[] { (byte) b });
			}

			public void write(byte[] b, int off, int len)
			{
				appendContent(b, off, len);
			}
		};
	}

	public void clearContent()
	{
		content = new byte[0];
		size = 0;
	}

	public void setContent(byte[] b, int off, int len, boolean copy)
	{
		if (copy || off != 0)
			b = Arrays.copyOfRange(b, off, off + len);
		content = b;
		size = len;
	}

	public void setContent(String text)
	{
		byte[] b = text.getBytes(charset());
		setContent(b, 0, b.length, false);
	}

	public String getContentAsString()
	{
		return new String(content, 0, size, charset());
	}

	/**
	 * The charset of the Content-Type, ISO-8859-1 by default.
	 */
	private Charset charset()
	{
		String name = headers.getCharacterEncoding();
		return name != null && Charset.isSupported(name) ? Charset.forName(name) : StandardCharsets.ISO_8859_1;
	}

	public byte[] getContent()
	{
		return Arrays.copyOf(content, size);
	}

	public byte[] getInternalContent()
	{
		return content;
	}

	public void appendContent(byte[] b)
	{
		appendContent(b, 0, b.length);
	}

	public void appendContent(byte[] b, int off, int len)
	{
		if (size + len > content.length)
			content = Arrays.copyOf(content, Math.max(size + len, content.length * 2));
		System.arraycopy(b, off, content, size, len);
		size += len;
	}

	/**
	 * Engine: the chunk the next proxylet handles, with the input stream that this proxylet got
	 * from the previous chunks (null for none), which then yields this chunk too.
	 */
	public void setChunk(byte[] chunk, ChunkInputStream stream)
	{
		setContent(chunk, 0, chunk.length, false);
		input = stream;
		if (stream != null)
			stream.feed(chunk);
	}

	/**
	 * Engine: the input stream the last proxylet called took, or null.
	 */
	public ChunkInputStream getChunkInputStream()
	{
		return input;
	}

	public String toString()
	{
		return getContentAsString();
	}

	/**
	 * The stream of the chunks a streamed proxylet received: at the end of the chunks fed so
	 * far it returns -1, and it goes on with the next chunk fed.
	 */
	public static class ChunkInputStream extends InputStream
	{
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		private byte[] buffer;
		private int pos;

		ChunkInputStream(byte[] first)
		{
			buffer = first;
		}

		void feed(byte[] chunk)
		{
			pending.write(buffer, pos, buffer.length - pos);
			pending.write(chunk, 0, chunk.length);
			buffer = pending.toByteArray();
			pending.reset();
			pos = 0;
		}

		public int read()
		{
			return pos < buffer.length ? buffer[pos++] & 0xff : -1;
		}

		public int read(byte[] b, int off, int len)
		{
			if (len == 0)
				return 0;
			if (pos >= buffer.length)
				return -1;
			int n = Math.min(len, buffer.length - pos);
			System.arraycopy(buffer, pos, b, off, n);
			pos += n;
			return n;
		}

		public int available()
		{
			return buffer.length - pos;
		}
	}
}

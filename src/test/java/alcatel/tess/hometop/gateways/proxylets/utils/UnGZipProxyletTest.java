package alcatel.tess.hometop.gateways.proxylets.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BufferedUnGZipProxylet, StreamedUnGZipProxylet, StreamedUnCompressProxylet:
 * compressed bodies of the uncompress.content.type types are delivered decoded.
 */
class UnGZipProxyletTest
{
	@TempDir
	File dir;

	/** Each test is a new engine process: the accepted types are shared by the class. */
	@BeforeEach
	void newProcess()
	{
		UnGZipProxylet.contenttype = new String[0];
	}

	static String deployment(String proxylet, int chunkSize)
	{
		return "http.chunk.size=" + chunkSize + "\nhttp.response.chain=unzip\n"
				+ "unzip.class=alcatel.tess.hometop.gateways.proxylets.utils." + proxylet + "\n"
				+ "unzip.uncompress.content.type=text/html;text/plain\n";
	}

	/** An exchange whose response body is the bytes, labelled with type and coding. */
	String exchange(String requestHeaders, String type, String coding, byte[] body) throws Exception
	{
		String file = "body" + dir.list().length;
		Files.write(new File(dir, file).toPath(), body);
		return "http 10.0.0.1\nGET http://www.example.com/" + file + " HTTP/1.1\n" + requestHeaders + "\n--\n"
				+ "HTTP/1.1 200 OK\nContent-Type: " + type + "\nContent-Encoding: " + coding + "\n\n@" + file + "\n.\n";
	}

	static String body(String out)
	{
		String response = out.substring(out.indexOf("<<<"));
		return response.substring(response.indexOf("\n\n") + 2, response.length() - 1);
	}

	static byte[] encode(String text, boolean gzip) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (OutputStream out = gzip ? new GZIPOutputStream(b) : new DeflaterOutputStream(b, new Deflater(9, true))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return b.toByteArray();
	}

	/** A page of some 70 KB. */
	static String page()
	{
		String[] words = { "gateway", "proxy", "cookie", "charset", "listing", "subscriber", "engine", "session" };
		Random r = new Random(7);
		StringBuilder sb = new StringBuilder("<html><body>\n");
		for (int i = 0; i < 1000; i++) {
			sb.append("<p>").append(i);
			for (int j = 0; j < 8; j++)
				sb.append(' ').append(words[r.nextInt(words.length)]);
			sb.append("</p>\n");
		}
		return sb.append("</body></html>").toString();
	}

	@Test
	void bufferedUnGZipDecodesListedTypes() throws Exception
	{
		EngineRunner engine = new EngineRunner(deployment("BufferedUnGZipProxylet", 4096), dir);
		String page = page();
		String out = engine.run(exchange("", "text/html; charset=utf-8", "gzip", encode(page, true)));
		assertEquals(page, body(out));
		assertTrue(out.contains("\nContent-Length: " + page.length() + "\n") && !out.contains("Content-Encoding"), out);
		out = engine.run(exchange("", "application/json", "gzip", encode("{\"total\": 12}", true)));
		assertTrue(out.contains("\nContent-Encoding: gzip\n"), out);
		engine.destroy();
	}

	@Test
	void streamedUnGZipDecodesChunkByChunk() throws Exception
	{
		String page = page();
		String out = EngineRunner.run(deployment("StreamedUnGZipProxylet", 512),
				exchange("", "text/plain", "gzip", encode(page, true)), dir);
		assertEquals(page, body(out));
		assertFalse(out.contains("Content-Encoding"), out);
	}

	/** Made by ncompress's compress from the 12 lines of listing(). */
	static final String LISTING_Z = "H52QPOjI8RGQjA85ZeC8kUOnhQwYMmi0gBHDxZg5dni8oGOwoI8YMGbcALFEiEaOBDcOVBBwoEeEChk6hCgRokWMJzui"
			+ "BHmDBkmTGzuq9MFSIEGUMBc2fBhx4oybGYMeNRijaoyfOVMaLeoSaUKlM5vCoAE1q8eqNHBglXpyZcupB7/KZFqzRlm2O2PgqLEWZVu"
			+ "ib1/KXUpzoo27fnfKWNxX6NbAXmMSFnsDsU6qMmrkaKzVrVHBksPWxGEZbgwZOWxw/ssVbtK5hWHkKH12hu3VQ1uDBku3BUjaO0XCwP"
			+ "34c2TehasCp0oDxsiSZnNDNvh6ssTTyz/S2E58JQ==";

	static String listing()
	{
		StringBuilder sb = new StringBuilder();
		for (int m = 1; m <= 12; m++)
			sb.append(String.format("<tr><td>report-2024-%02d.csv</td><td>%d KB</td></tr>\n", m, 1000 + m * 37));
		return sb.toString();
	}

	@Test
	void streamedUnCompressDecodesGzipDeflateAndCompress() throws Exception
	{
		EngineRunner engine = new EngineRunner(deployment("StreamedUnCompressProxylet", 64), dir);
		String text = listing();
		for (String coding : new String[] { "gzip", "deflate", "compress" }) {
			byte[] body = coding.equals("compress") ? Base64.getDecoder().decode(LISTING_Z) : encode(text, coding.equals("gzip"));
			String out = engine.run(exchange("", "text/html", coding, body));
			assertEquals(text, body(out), coding);
			assertFalse(out.contains("Content-Encoding"), out);
		}
		// a client that takes the coding as it is
		String out = engine.run(exchange("Accept-Encoding: gzip, identity\n", "text/html", "gzip", encode(text, true)));
		assertTrue(out.contains("\nContent-Encoding: gzip\n"), out);
		// a body that is not what its coding says: the coding is put back
		out = engine.run(exchange("", "text/plain", "gzip", text.getBytes(StandardCharsets.UTF_8)));
		assertEquals(text, body(out));
		assertTrue(out.contains("\nContent-Encoding: gzip\n"), out);
		// two codings, deflate then gzip: the body is left as it is, with its codings
		ByteArrayOutputStream twice = new ByteArrayOutputStream();
		try (OutputStream z = new GZIPOutputStream(twice)) {
			z.write(encode(text, false));
		}
		out = engine.run(exchange("", "text/html", "deflate, gzip", twice.toByteArray()));
		assertTrue(out.contains("\nContent-Encoding: deflate, gzip\n"), out);
		assertEquals(new String(twice.toByteArray(), StandardCharsets.UTF_8), body(out));
		engine.destroy();
	}
}

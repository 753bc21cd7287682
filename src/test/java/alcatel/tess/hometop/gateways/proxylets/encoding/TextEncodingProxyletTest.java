/*
 * Sends response bodies written in various charsets through a chain holding only
 * TextEncodingProxylet and compares each delivered response with the same text in UTF-8. exchange
 * writes the body bytes to a new file in the temp directory and builds a script whose response
 * body comes from that file. delivered builds the expected response. response cuts the engine
 * output down to the part after the <<< line. The last test calls UTF16EncodingResolver directly.
 */
package alcatel.tess.hometop.gateways.proxylets.encoding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpURL;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TextEncodingProxylet transcodes listed text and XML bodies to encoding.out, from the
 * encoding that their BOM, XML declaration, Content-Type, META or jchardet tells, else
 * encoding.def.
 */
class TextEncodingProxyletTest
{
	/**
	 * The mime list is one value with escaped newlines, and html and xml are marked [xml] while
	 * plain text is not. Output is UTF-8 and the fallback is ISO-8859-1.
	 */
	static final String DEPLOYMENT = "http.response.chain=enc\n"
			+ "enc.class=alcatel.tess.hometop.gateways.proxylets.encoding.TextEncodingProxylet\n"
			+ "enc.encoding.mime=text/plain\\n[xml]text/html\\n[xml]text/xml\n"
			+ "enc.encoding.out=UTF-8\nenc.encoding.def=ISO-8859-1\n";

	@TempDir
	File dir;

	/** The exchange of a body written in charset, and the response delivered for it. */
	String exchange(String type, String text, String charset) throws Exception
	{
		// The count of files already in the directory names each new file, giving body0, body1 and
		// so on, so every call in a test gets a new file.
		String file = "body" + dir.list().length;
		Files.write(new File(dir, file).toPath(), text.getBytes(Charset.forName(charset)));
		// The body line is @ and the file's name, so the response body is the exact bytes written
		// above rather than script text.
		return "http 10.0.0.1\nGET http://www.example.com/" + file + " HTTP/1.1\n\n--\nHTTP/1.1 200 OK\nContent-Type: "
				+ type + "\n\n@" + file + "\n.\n";
	}

	static String delivered(String type, String text)
	{
		// Content-Length counts UTF-8 bytes, so it differs from text.length() for non-ASCII text;
		// ü, for example, takes two bytes. The type gains ;charset=UTF-8.
		return "HTTP/1.1 200 OK\nContent-Type: " + type + ";charset=UTF-8\nContent-Length: "
				+ text.getBytes(Charset.forName("UTF-8")).length + "\n\n" + text + "\n";
	}

	static String response(String out)
	{
		// Skips past the end of the <<< line, so the result starts at the status line.
		return out.substring(out.indexOf("\n", out.indexOf("<<<")) + 1);
	}

	@Test
	void bodiesAreTranscodedFromTheEncodingTheyDeclare() throws Exception
	{
		EngineRunner engine = new EngineRunner(DEPLOYMENT, dir);
		String html = "<html><body>Grüße aus Köln — 你好</body></html>";
		// UTF-16LE with a byte order mark in front; the delivered text carries no mark.
		assertEquals(delivered("text/html", html), response(engine.run(exchange("text/html", "\ufeff" + html, "UTF-16LE"))));
		String text = "Crème brûlée: 7,50 EUR";
		// A Charset parameter with odd case and quotes still names the source encoding.
		assertEquals(delivered("text/plain", text),
				response(engine.run(exchange("text/plain; Charset=\"ISO-8859-1\"", text, "ISO-8859-1"))));
		String xml = "<?xml version=\"1.0\" encoding=\"%s\"?>\n<menu><item>Crème brûlée</item></menu>";
		// The XML declaration is rewritten from ISO-8859-1 to UTF-8, and Text/XML is delivered as
		// text/xml.
		assertEquals(delivered("text/xml", String.format(xml, "UTF-8")),
				response(engine.run(exchange("Text/XML", String.format(xml, "ISO-8859-1"), "ISO-8859-1"))));
		// With no charset declared anywhere, the ISO-8859-1 fallback applies.
		assertEquals(delivered("text/plain", text), response(engine.run(exchange("text/plain", text, "ISO-8859-1"))));
		engine.destroy();
	}

	@Test
	void charsetsThePlatformLacksAreTranscodedToo() throws Exception
	{
		// isChardet=true is added for this test only.
		EngineRunner engine = new EngineRunner(DEPLOYMENT + "enc.encoding.isChardet=true\n", dir);
		String meta = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=%s\"></head>"
				+ "<body>こんにちは、世界</body></html>";
		// The body is read as the META tag's Shift_JIS, and the tag is rewritten to UTF-8.
		assertEquals(delivered("text/html", String.format(meta, "UTF-8")),
				response(engine.run(exchange("text/html", String.format(meta, "Shift_JIS"), "Shift_JIS"))));
		String chinese = "国务院关于进一步加强城市规划建设管理工作的若干意见，要求各地区各部门认真贯彻执行。";
		// Nothing in this body or its type names GB2312, yet it must still arrive intact.
		assertEquals(delivered("text/plain", chinese),
				response(engine.run(exchange("text/plain", chinese, "GB2312"))));
		engine.destroy();
	}

	@Test
	void eachUtf16ResponseGetsItsOwnEncodingInfo()
	{
		UTF16EncodingResolver resolver = new UTF16EncodingResolver();
		// A bare request's response serves only as a holder for the body; the nulls are arguments
		// the test does not need.
		HttpResponse response = new HttpRequest(null, "GET", new HttpURL("http://www.example.com/"), "HTTP/1.1", null)
				.getResponse();
		byte[] body = "\ufeffHello".getBytes(Charset.forName("UTF-16LE"));
		response.getBody().setContent(body, 0, body.length, false);
		// TextEncodingProxylet renames the info it got when jchardet names another charset
		resolver.resolve(response).encodingName = "windows-1252";
		// The second resolve must report UTF-16LE again; had the first info object been handed out
		// again, the rename to windows-1252 would show here.
		assertEquals("UTF-16LE", resolver.resolve(response).getEncodingName());
	}
}

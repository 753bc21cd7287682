/*
 * Drives AccessLogProxylet's stages at the ends of both chains and reads the lines they trace on
 * the access tracer. The first test expects one line per exchange and per event, with byte counts
 * and the extended status in ext, covering a short body, a failed server, events and a request the
 * resolver refuses. The second test checks that no-log requests give no line. It also checks that
 * each code is counted in the first group holding it and that a group's counter restarts only when
 * its codes change.
 */
package cn.com.norverio.wapgw.pxlets.stat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The four AccessLogProxylet stages at the ends of both chains, with ClidResolverProxylet
 * (SimpleClidResolver: a re-resolution within a session gives another clid, which is denied).
 */
class AccessLogProxyletTest
{
	/**
	 * RequestFirst leads and RequestLast ends the request chain, and First and Last bracket the
	 * response chain. select0 to select4 are the code groups counted by the last stage; select4 is
	 * empty at first.
	 */
	static final String DEPLOYMENT = "application.instance=wap1\n"
			+ "http.request.chain=reqFirst,resolver,marker,reqLast\nhttp.response.chain=first,last\n"
			+ "reqFirst.class=cn.com.norverio.wapgw.pxlets.stat.AccessLogProxylet$RequestFirst\n"
			+ "resolver.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxylet\n"
			+ "resolver.clidResolver.class=alcatel.tess.hometop.gateways.proxylets.clid.SimpleClidResolver\n"
			+ "marker.class=cn.com.norverio.wapgw.pxlets.stat.AccessLogProxyletTest$NoLogMarker\n"
			+ "reqLast.class=cn.com.norverio.wapgw.pxlets.stat.AccessLogProxylet$RequestLast\n"
			+ "first.class=cn.com.norverio.wapgw.pxlets.stat.AccessLogProxylet$First\n"
			+ "last.class=cn.com.norverio.wapgw.pxlets.stat.AccessLogProxylet$Last\n"
			+ "last.nm.wap.sp.error.type.select0=404\nlast.nm.wap.sp.error.type.select1=705,706\n"
			+ "last.nm.wap.sp.error.type.select2=715,716\nlast.nm.wap.sp.error.type.select3=706,707,708\n"
			+ "last.nm.wap.sp.error.type.select4=\n";

	/**
	 * Marks requests carrying X-Cinfo-No-Log with the no-log attribute, as the component that
	 * decides it would.
	 */
	public static class NoLogMarker implements StreamedHttpRequestProxylet
	{
		public void init(ProxyletConfig config) {}

		public void destroy() {}

		public String getProxyletInfo()
		{
			return "NoLogMarker";
		}

		public int accept(HttpRequestProlog prolog, HttpHeaders headers)
		{
			return headers.getHeader("X-Cinfo-No-Log") != null ? 3 : 0;
		}

		public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers)
		{
			// With this attribute set, the logging stages write no line for the exchange, and the
			// second test expects no /ping line.
			prolog.getRequest().setAttribute(AccessLogProxylet.NO_LOG, Boolean.TRUE);
			return 10000;
		}

		public void doRequestBody(HttpBody body, boolean last) {}
	}

	static String get(String path, String userAgent, String response)
	{
		return "http 10.1.2.3\nGET http://wap.example.com" + path + " HTTP/1.1\nUser-Agent: " + userAgent + "\n\n--\n" + response + "\n.\n";
	}

	/**
	 * Runs the script; returns the engine's output, then the lines traced on the tracer.
	 */
	static String[] run(EngineRunner engine, String script, String tracer) throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream traced = new ByteArrayOutputStream();
		// Catches what is written to System.err during the run; the finally block puts the real
		// stream back even when the run throws.
		System.setErr(new PrintStream(traced, true, StandardCharsets.UTF_8));
		try {
			String out = engine.run(script).replace("\r\n", "\n");
			// The multi-line pattern deletes each line that does not start with the tracer's name
			// and ': ', so only that tracer's lines remain.
			return new String[] { out,
					traced.toString(StandardCharsets.UTF_8).replace("\r\n", "\n").replaceAll("(?m)^(?!" + tracer + ": ).*\n", "") };
		} finally {
			System.setErr(err);
		}
	}

	@Test
	void oneLinePerExchangeWithTheExtendedStatus(@TempDir File dir) throws Exception
	{
		EngineRunner engine = new EngineRunner(DEPLOYMENT, dir);
		String[] run = run(engine, "http 10.1.2.3\nPOST http://wap.example.com/weather HTTP/1.1\nUser-Agent: Nokia6230/2.0\n"
				+ "Content-Type: application/x-www-form-urlencoded\n\ncity=beijing&lang=zh-cn\n--\n"
				+ "HTTP/1.1 200 OK\nContent-Type: text/vnd.wap.wml\nContent-Length: 50\nX-NAT-LOCAL-IP: 192.168.10.5:40123\n\n"
				+ "<wml><card><p>Beijing: 12C, sunny</p></card></wml>\n.\n"
				+ get("/news", "Nokia6230/2.0", "HTTP/1.1 200 OK\nContent-Length: 1200\n\n<wml><card><p>Headlines")
				+ get("/sports", "Nokia6230/2.0", "HTTP/1.1 502 Bad Gateway\n\nHttp Stack: cannot connect to sports.example.com")
				+ "event 10.1.2.3 abort\nevent 10.1.2.3 disconnect-client\nevent 10.1.2.3 disconnect-server\n"
				+ "event 10.1.2.3 timeout\nevent 10.1.2.3 flow-control\n"
				+ get("/mail", "Nokia6230i/2.0", "HTTP/1.1 200 OK\n\n"), "access");
		engine.destroy();
		String[] lines = run[1].split("\n");
		// Nine lines: weather, news, sports, the five events on sports, then mail.
		assertEquals(9, lines.length, run[1]);
		String who = "\tuat=Nokia6230/2.0\tcli=wap1-0\tips=10.1.2.3\t";
		// lnq=23 is the length of city=beijing&lang=zh-cn, lni and lno are the 50 bytes of the WML
		// page, and the NAT header's value appears as nat.
		assertTrue(lines[0].startsWith("access: evt=0201\ttgm=") && lines[0].contains("\turl=http://wap.example.com/weather\tmet=POST\t"
				+ "pri=HTTP/1.1\tpro=HTTP/1.1\tsti=200\tsto=200\text=200\tcti=text/vnd.wap.wml\tcto=text/vnd.wap.wml\t"
				+ "lnq=23\tlni=50\tlno=50\tdly=") && lines[0].contains(who + "nat=192.168.10.5:40123\tsid="), lines[0]);
		// The header is logged but is not in the response printed for the client.
		assertFalse(run[0].contains("X-NAT-LOCAL-IP"), run[0]);
		// fewer bytes than Content-Length
		assertTrue(lines[1].contains("/news\tmet=GET\tpri=HTTP/1.1\tpro=HTTP/1.1\tsti=200\tsto=200\text="
				+ LogObject.LOG_STATUS_CODE_SERVER_FAILED + "\t") && lines[1].contains("\tlni=23\tlno=23\t"), lines[1]);
		// /news above expects lni and lno of 23, the bytes actually received against 1200
		// announced. /sports ends in 502 with a body from the HTTP stack and is expected with ext
		// 705.
		assertTrue(lines[2].contains("/sports\tmet=GET\tpri=HTTP/1.1\tpro=HTTP/1.1\tsti=502\tsto=502\text=705\t"), lines[2]);
		// abort, client and server disconnection, time-out, flow control
		String[][] events = { { "502", "715" }, { "503", "716" }, { "503", "706" }, { "504", "705" }, { "502", "799" } };
		// Each event applies to the client's last exchange, /sports, so lines[3] to lines[7]
		// repeat its URL with the status that event sets and its own ext code.
		for (int i = 0; i < events.length; i++)
			assertTrue(lines[3 + i].contains("/sports\tmet=GET\tpri=HTTP/1.1\tpro=HTTP/1.1\tsti=" + events[i][0] + "\tsto=" + events[i][0]
					+ "\text=" + events[i][1] + "\t") && lines[3 + i].contains(who), lines[3 + i]);
		assertTrue(run[0].contains("<<< 10.1.2.3 flow-control\nHTTP/1.1 502 Bad Gateway\n"), run[0]);
		// another User-Agent: re-resolved to another clid, the session is refused
		assertTrue(run[0].contains(">>> 10.1.2.3 request answered by resolver\n<<< 10.1.2.3 response\nHTTP/1.1 403 Forbidden"), run[0]);
		// lines[8] is the refused /mail request: 403 with the corrupt-number code, under the new
		// User-Agent but with the same cli.
		assertTrue(lines[8].contains("/mail\tmet=GET\tpri=HTTP/1.1\tpro=HTTP/1.1\tsti=403\tsto=403\text=" + LogObject.LOG_STATUS_CODE_DENY_CORRUPT_NUMBER + "\t")
				&& lines[8].contains("\tuat=Nokia6230i/2.0\tcli=wap1-0\t"), lines[8]);
	}

	static int[][] counters(String out)
	{
		// Gives one int array per 'counters' command, in output order, taken from the list printed
		// for the last stage.
		return Pattern.compile("counters last \\[(.*)\\]").matcher(out).results()
				.map(m -> Arrays.stream(m.group(1).split(", ")).mapToInt(Integer::parseInt).toArray()).toArray(int[][]::new);
	}

	@Test
	void linesCountedByTheFirstListHoldingTheCodeListsReadAgainOnChange(@TempDir File dir) throws Exception
	{
		EngineRunner engine = new EngineRunner(DEPLOYMENT, dir);
		String ok = "HTTP/1.1 200 OK\nContent-Length: 2\n\nok";
		String[] run = run(engine, "counters\n" + get("/gone", "Nokia6230/2.0", "HTTP/1.1 404 Not Found\n\n")
				+ get("/ping", "Nokia6230/2.0\nX-Cinfo-No-Log: 1", ok) + "event 10.1.2.3 timeout\n"
				+ get("/", "Nokia6230/2.0", ok) + "event 10.1.2.3 disconnect-server\ncounters\n"
				+ "set last nm.wap.sp.error.type.select1=706,705\nset last nm.wap.sp.error.type.select4=200\n"
				+ get("/", "Nokia6230/2.0", ok) + "counters\n", "access");
		engine.destroy();
		// Four lines: /gone, /, the disconnection and the final /. /ping is no-log, and the
		// timeout adds no line either, since it applies to /ping as the client's last exchange.
		assertEquals(4, run[1].split("\n").length, run[1]);
		assertFalse(run[1].contains("/ping"), run[1]);
		// Column 0 grows by one per logged line, three between the first two dumps. Columns 1 to 5
		// follow select0 to select4, so 404 counts in column 1 and 706 in column 2.
		int[][] c = counters(run[0]);
		// 404, 200, 706: 706 goes to the first group holding it (select1), not to select3's
		assertArrayEquals(new int[] { c[0][0] + 3, c[0][1] + 1, c[0][2] + 1, c[0][3], c[0][4], c[0][5] }, c[1], run[0]);
		// select1 has the same codes in another order: kept; select4 changed: its counter restarts
		assertEquals(c[1][2], c[2][2], run[0]);
		// select4 now holds 200 and counts from zero again, so the one later 200 makes 1.
		assertEquals(1, c[2][5], run[0]);
	}
}

/*
 * Runs a script with one response and four connection events through ClidResolverProxylet and the
 * First and Last halves of AccessProxylet, capturing standard error, where the tracer writes. run
 * returns the engine output and the captured text cut down to lines starting with access:. The
 * first test expects one line for the response and one for each event. The second raises the
 * tracer level to warn and expects no access lines.
 */
package alcatel.tess.hometop.gateways.proxylets.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AccessProxylet$First and $Last around the response chain, one line per response on
 * tracer "access", after ClidResolverProxylet with HeaderClidResolver.
 */
class AccessProxyletTest
{
	/**
	 * http.chunk.size=16 splits the 43-byte body into three chunks of 16, 16 and 11 bytes.
	 */
	static final String DEPLOYMENT = "http.request.chain=resolver\nhttp.response.chain=first,last\nhttp.chunk.size=16\n"
			+ "resolver.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxylet\n"
			+ "resolver.clidResolver.class=alcatel.tess.hometop.gateways.proxylets.clid.HeaderClidResolver\n"
			+ "first.class=alcatel.tess.hometop.gateways.proxylets.utils.AccessProxylet$First\n"
			+ "last.class=alcatel.tess.hometop.gateways.proxylets.utils.AccessProxylet$Last\n";

	/**
	 * After the 200 response, the same client gets abort, disconnect-client, disconnect-server and
	 * timeout events.
	 */
	static final String SCRIPT = "http 10.1.2.3\nGET http://wap.example.com/news/index.wml HTTP/1.1\n"
			+ "User-Agent: Nokia6230/2.0\nX-Msisdn: 13800138000\nX-Apn: cmwap\n\n--\n"
			+ "HTTP/1.1 200 OK\nContent-Type: text/vnd.wap.wml\nContent-Length: 43\n\n"
			+ "<wml><card><p>Today: sunny</p></card></wml>\n.\n"
			+ "event 10.1.2.3 abort\nevent 10.1.2.3 disconnect-client\nevent 10.1.2.3 disconnect-server\nevent 10.1.2.3 timeout\n";

	/** Runs the script; returns the engine's output, then the lines traced on "access". */
	static String[] run(String deployment, String script, File dir) throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream traced = new ByteArrayOutputStream();
		// System.err is swapped for a buffer because the tracer writes there, and it is restored
		// in finally even if the run throws.
		System.setErr(new PrintStream(traced, true, StandardCharsets.UTF_8));
		try {
			String out = EngineRunner.run(deployment, script, dir).replace("\r\n", "\n");
			// The multiline regex deletes every line not starting with access:, newline included,
			// leaving only the access lines.
			return new String[] { out, traced.toString(StandardCharsets.UTF_8).replace("\r\n", "\n").replaceAll("(?m)^(?!access: ).*\n", "") };
		} finally {
			System.setErr(err);
		}
	}

	@Test
	void oneLinePerResponseAndPerEvent(@TempDir File dir) throws Exception
	{
		String[] run = run(DEPLOYMENT, SCRIPT, dir);
		String[] lines = run[1].split("\n");
		// Five lines: one for the response and one for each of the four events.
		assertEquals(5, lines.length, run[1]);
		String common = "\turl=http://wap.example.com/news/index.wml\tpri=http\tpro=http\t";
		// The resolver turned 13800138000 into +8613800138000. The text ends at sid= because the
		// session id itself is not fixed.
		String who = "uat=Nokia6230/2.0\tcli=+8613800138000\tapn=cmwap\tips=10.1.2.3\tsid=";
		// the 43-byte body crossed the chain in three chunks: one line, with all of them counted
		assertTrue(lines[0].startsWith("access: evt=0201\ttgm=") && lines[0].contains(common + "sti=200\tsto=200\tlni=43\tlno=43\t" + who),
				lines[0]);
		// abort maps to 502, both disconnects to 503 and timeout to 504, and each line has the
		// same sti and sto.
		String[] events = { "502", "503", "503", "504" };
		for (int i = 0; i < events.length; i++)
			assertTrue(lines[i + 1].contains(common + "sti=" + events[i] + "\tsto=" + events[i] + "\t" + who), lines[i + 1]);
		// The client also receives 502 Bad Gateway after abort and 504 Gateway Timeout after
		// timeout.
		assertTrue(run[0].contains("<<< 10.1.2.3 abort\nHTTP/1.1 502 Bad Gateway\n")
				&& run[0].contains("<<< 10.1.2.3 timeout\nHTTP/1.1 504 Gateway Timeout"), run[0]);
	}

	@Test
	void belowNoticeNothingIsTracedAndEventsLeaveTheStatus(@TempDir File dir) throws Exception
	{
		String[] run = run(DEPLOYMENT + "tracer.access.level=warn\n", SCRIPT, dir);
		assertEquals("", run[1]);
		// At warn nothing is traced, and the abort event leaves the 200 OK status unchanged.
		assertTrue(run[0].contains("<<< 10.1.2.3 abort\nHTTP/1.1 200 OK\n"), run[0]);
	}
}

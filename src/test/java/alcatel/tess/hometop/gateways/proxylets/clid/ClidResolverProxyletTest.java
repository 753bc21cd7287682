/*
 * Runs ClidResolverProxylet through the engine with SessionProbe after it, whose X-Probe-* lines
 * show the session's clid and the attributes named in probe.keys. It covers the header resolver,
 * the clids the simple resolver generates, the denial of a changed clid, the counters and their
 * reset, the dbMaxThreads limit and the URL whitelist. Most parameters are changed at run time by
 * set lines.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import static alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe.exchange;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ClidResolverProxylet with HeaderClidResolver and SimpleClidResolver, and its rules.
 */
class ClidResolverProxyletTest
{
	static final String PKG = "alcatel.tess.hometop.gateways.proxylets.clid.";

	static String deployment(String resolver, String more)
	{
		// The generated clids take their prefix from application.instance, proxy 1 giving
		// proxy_1-0, proxy_1-1 and so on; the more text is appended as extra parameters.
		return "application.instance=proxy 1\nhttp.request.chain=resolver,probe\n"
				+ "resolver.class=" + PKG + "ClidResolverProxylet\nresolver.clidResolver.class=" + PKG + resolver + "\n"
				+ "probe.class=" + PKG + "SessionProbe\nprobe.keys=User-Agent,X-Apn,X-NAS-IP,X-ASB-RAT-TYPE\n" + more;
	}

	static void check(String out, String... parts)
	{
		for (String p : parts)
			assertTrue(out.contains(p), "no [" + p + "] in\n" + out);
	}

	@Test
	void headerResolverTakesClidApnGgsnAndBearerFromEveryRequest(@TempDir File dir) throws Exception
	{
		// ct.ggsn_id names X-GGSN-ID as the header holding the GGSN address, which the probe shows
		// under X-NAS-IP. The bearer comes from x-up-bear-type, and 13800138000 becomes
		// +8613800138000.
		EngineRunner engine = new EngineRunner(deployment("HeaderClidResolver", "resolver.ct.ggsn_id=X-GGSN-ID\n"), dir);
		check(engine.run(exchange("10.0.0.1", "http://wap.example.com/", "X-Msisdn: 13800138000", "X-Apn: cmwap",
				"X-GGSN-ID: 211.136.1.1", "x-up-bear-type: GPRS", "User-Agent: Nokia6230i")),
				"X-Probe-Clid: +8613800138000", "X-Probe-X-Apn: cmwap", "X-Probe-X-NAS-IP: 211.136.1.1",
				"X-Probe-X-ASB-RAT-TYPE: GPRS", "X-Probe-User-Agent: Nokia6230i");
		// same session, same User-Agent: resolved again, an international number kept as it is
		check(engine.run(exchange("10.0.0.1", "http://wap.example.com/", "X-Msisdn: +8613900139000", "User-Agent: Nokia6230i")),
				"request forwarded", "X-Probe-Clid: +8613900139000");
		// Without X-Msisdn the clid turns null although the session had one, since each request is
		// resolved again.
		check(engine.run(exchange("10.0.0.1", "http://wap.example.com/", "User-Agent: Nokia6230i")), "X-Probe-Clid: null");
		engine.destroy();
	}

	@Test
	void simpleResolverGeneratesClidsOrGivesTheDefaultOne(@TempDir File dir) throws Exception
	{
		EngineRunner engine = new EngineRunner(deployment("SimpleClidResolver", ""), dir);
		// Each new client address gets the next number, so two sessions give proxy_1-0 and
		// proxy_1-1.
		check(engine.run(exchange("10.0.0.1", "http://wap.example.com/") + exchange("10.0.0.2", "http://wap.example.com/")),
				"X-Probe-Clid: proxy_1-0", "X-Probe-Clid: proxy_1-1");
		check(engine.run("set resolver SCRes.defClid=+8613800138000\n" + exchange("10.0.0.3", "http://wap.example.com/")),
				"X-Probe-Clid: +8613800138000");
		// random brings generation back, and the numbering goes on at 2 instead of starting over.
		check(engine.run("set resolver SCRes.defClid=random\n" + exchange("10.0.0.4", "http://wap.example.com/")),
				"X-Probe-Clid: proxy_1-2");
		engine.destroy();
	}

	@Test
	void changedClidIsDeniedAndCountedCountersResetParametersChangeAtRunTime(@TempDir File dir) throws Exception
	{
		// corruptTest.enable makes the resolver compare the session clid with the X-ASB-CLID
		// header.
		EngineRunner engine = new EngineRunner(deployment("SimpleClidResolver", "resolver.clidResolver.corruptTest.enable=true\n"), dir);
		check(engine.run(exchange("10.0.0.1", "http://wap.example.com/", "User-Agent: A")), "X-Probe-Clid: proxy_1-0");
		PrintStream err = System.err;
		ByteArrayOutputStream traces = new ByteArrayOutputStream();
		// The mismatch only shows in a trace on System.err, so the stream is captured for this run
		// and put back in finally.
		System.setErr(new PrintStream(traces, true));
		String same;
		try {
			// a resolved session with the same User-Agent is not resolved again
			same = engine.run(exchange("10.0.0.1", "http://wap.example.com/", "User-Agent: A", "X-ASB-CLID: +8613800138000"));
		} finally {
			System.setErr(err);
		}
		check(same, "X-Probe-Clid: proxy_1-0");
		check(traces.toString(), "clid corrupt session: session clid=proxy_1-0 http header=+8613800138000");
		// another User-Agent: resolved again to another clid, so the session is destroyed
		check(engine.run(exchange("10.0.0.1", "http://wap.example.com/", "User-Agent: B")),
				"request answered by resolver", "HTTP/1.1 403 Forbidden");
		check(engine.run(exchange("10.0.0.1", "http://wap.example.com/", "User-Agent: B") + "counters\n"),
				"X-Probe-Clid: proxy_1-2", "counters resolver [4, 0, 1, 0, 2500]");
		// at most dbMaxThreads resolutions at once: with 1, one; with 0, none
		check(engine.run("set resolver DCRes.dbMaxThreads=1\n" + exchange("10.0.0.2", "http://wap.example.com/")
				+ "set resolver DCRes.dbMaxThreads=0\n" + exchange("10.0.0.4", "http://wap.example.com/") + "counters\n"),
				"X-Probe-Clid: proxy_1-3", "X-Probe-Clid: null", "counters resolver [6, 1, 1, 1666, 1666]");
		// not resolved again (none at once): the resolved session keeps its clid
		check(engine.run(exchange("10.0.0.1", "http://wap.example.com/", "User-Agent: C")), "X-Probe-Clid: proxy_1-2");
		// command resolver 0 sets every counter back to zero.
		check(engine.run("command resolver 0\ncounters\n"), "counters resolver [0, 0, 0, 0, 0]");
		// an anonymous request is counted once, also when a resolved session's request is resolved again
		check(engine.run("set resolver DCRes.dbMaxThreads=100\nset resolver clidResolver.class=" + PKG + "HeaderClidResolver\n"
				+ exchange("10.0.0.3", "http://wap.example.com/", "X-Msisdn: 13800138000") + exchange("10.0.0.5", "http://wap.example.com/")
				+ exchange("10.0.0.5", "http://wap.example.com/") + exchange("10.0.0.3", "http://wap.example.com/", "X-Msisdn: 13800138000")
				+ "counters\n"), "X-Probe-Clid: +8613800138000", "counters resolver [4, 2, 0, 5000, 0]");
		engine.destroy();
	}

	@Test
	void onlyWhitelistedUrlsAreResolved(@TempDir File dir) throws Exception
	{
		EngineRunner engine = new EngineRunner(deployment("SimpleClidResolver",
				"resolver.DCRes.clidWhitelistSwitch=true\nresolver.DCRes.clidWhitelist=http://wap.example.com/*\\n  *.jsp\n"), dir);
		// The whitelist holds two patterns split by an escaped newline. The host is matched
		// without regard to case, since WAP.example.com resolves, and *.jsp matches a page on any
		// host.
		check(engine.run(exchange("10.0.0.1", "http://www.example.org/") + exchange("10.0.0.2", "http://WAP.example.com/news")
				+ exchange("10.0.0.3", "http://www.example.org/index.jsp")),
				"X-Probe-Clid: null", "X-Probe-Clid: proxy_1-0", "X-Probe-Clid: proxy_1-1");
		check(engine.run("set resolver DCRes.clidWhitelistSwitch=false\n" + exchange("10.0.0.1", "http://www.example.org/")),
				"X-Probe-Clid: proxy_1-2");
		engine.destroy();
		// a whitelist that does not load (an entry twice) whitelists no URL
		check(EngineRunner.run(deployment("SimpleClidResolver", "resolver.DCRes.clidWhitelistSwitch=true\n"
				+ "resolver.DCRes.clidWhitelist=http://wap.example.com/*\\n http://wap.example.com/news\n"),
				exchange("10.0.0.1", "http://wap.example.com/news"), dir), "request forwarded", "X-Probe-Clid: null");
	}
}

/*
 * Tests MSISDNResolverProxylet writing clid records to the platform database from RADIUS
 * accounting requests, and the HTTP chain reading them back with DbaseClidResolver. Each test gets
 * a new DbaseServer from start and a temporary folder. deployment, browse and check are shared
 * with the IMSI and LDAP tests. SessionProbe, last in the HTTP chain, adds the resolved clid and
 * each probed key as X-Probe headers to the forwarded request, which is what the checks search the
 * engine output for.
 */
package com.caltarex.radius.proxylets;

import static alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe.exchange;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import com.caltarex.dbase.server.DbaseServer;
import com.caltarex.mgmt.bos.SysUser;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MSISDNResolverProxylet (RadiusVendorUtils, DbaseSerializer) writes table 40; the record is
 * read back by ClidResolverProxylet with DbaseClidResolver in the HTTP chain.
 */
class MSISDNResolverProxyletTest
{
	/** An Accounting Start: IPv4 and IPv6 (prefix 97, interface id 96), 3GPP RAT type UTRAN, 3GPP2 BSID. */
	static final String START = "radius accounting 40=0x00000001 8=0x0a0a0001 31=13912345678 30=cmwap 32=GGSN01 4=0xc0a80101"
			+ " 44=0A0B0C0D00000001 26:10415:21=0x01 26:5535:10=3A8C00010ABC01 97=0x004020010db885a30000 96=0x021122fffe334455\n";

	/**
	 * A new server is started before each test and closed after it, so records never carry over
	 * between tests.
	 */
	DbaseServer server;
	@TempDir
	File dir;

	@BeforeEach
	void start() throws Exception
	{
		server = DbaseServer.start(0);
	}

	@AfterEach
	void stop()
	{
		server.close();
	}

	static String deployment(DbaseServer server, String more)
	{
		// Extra settings in more are appended after the fixed lines, such as sessionSwitch in the
		// second test.
		String pkg = "alcatel.tess.hometop.gateways.proxylets.";
		return "application.name=Radius Agent\napplication.instance=r1\napplication.host=localhost\n"
				+ "platform.dbase.address=127.0.0.1\nplatform.dbase.port=" + server.getPort() + "\n"
				+ "radius.accounting.chain=imsi,msisdn\nimsi.class=com.caltarex.radius.proxylets.IMSIAsciiProxylet\n"
				+ "msisdn.class=com.caltarex.radius.proxylets.MSISDNResolverProxylet\nmsisdn.msisdnResolver.localCountryCode=CN\n"
				+ "http.request.chain=resolver,webuser,probe\nresolver.class=" + pkg + "clid.ClidResolverProxylet\n"
				+ "resolver.clidResolver.class=" + pkg + "clid.DbaseClidResolver\nresolver.DCRes.dbMaxWait=0\n"
				+ "webuser.class=" + pkg + "utils.WebUserProxylet\nprobe.class=" + pkg + "clid.SessionProbe\n"
				+ "probe.keys=X-Apn,X-ASB-NAS-ID,X-NAS-IP,X-ASB-RAT-TYPE,X-3GPP2-BSID\n" + more;
	}

	/** A new session from client: its request as forwarded. */
	static String browse(EngineRunner engine, String client) throws Exception
	{
		// Ending the session right after its one request means every browse opens a new session
		// for the client.
		return engine.run(exchange(client, "http://wap.example.com/") + "end " + client + "\n");
	}

	static void check(String out, String... parts)
	{
		// Each part must occur somewhere in out; on failure the message shows the missing part and
		// the whole output.
		for (String p : parts)
			assertTrue(out.contains(p), "no [" + p + "] in\n" + out);
	}

	@Test
	void startStoresIpv4AndIpv6RecordsStopRemovesAndKillsTheUser() throws Exception
	{
		EngineRunner engine = new EngineRunner(deployment(server, ""), dir);
		// No proxylet answers the Start, so it is forwarded with code 4, the Accounting-Request
		// code.
		check(engine.run(START), ">>> radius accounting forwarded: code=4 40=0x00000001");
		check(engine.run(exchange("10.10.0.1", "http://wap.example.com/")), "X-Probe-Clid: +8613912345678",
				"X-Probe-X-Apn: cmwap", "X-Probe-X-ASB-NAS-ID: GGSN01", "X-Probe-X-NAS-IP: 192.168.1.1",
				"X-Probe-X-ASB-RAT-TYPE: UTRAN", "X-Probe-X-3GPP2-BSID: 3A8C00010ABC01");
		// The IPv6 address of the same Start resolves to the same number.
		check(browse(engine, "2001:db8:85a3::211:22ff:fe33:4455"), "X-Probe-Clid: +8613912345678");
		assertEquals(1, SysUser.getAllUsersByIp("10.10.0.1").length);
		// After one Start and one Stop the counters read [1, 1, 1, 1], and the Stop has also taken
		// the IPv4 user out of the registry.
		check(engine.run("radius accounting 40=0x00000002 8=0x0a0a0001 31=13912345678\ncounters\n"),
				"counters msisdn [1, 1, 1, 1]");
		assertEquals(0, SysUser.getAllUsersByIp("10.10.0.1").length);
		check(engine.run("end 10.10.0.1\n") + browse(engine, "10.10.0.1"), "X-Probe-Clid: null");
		check(browse(engine, "2001:db8:85a3::211:22ff:fe33:4455"), "X-Probe-Clid: +8613912345678");
		// Command 0, sent to the monitorables registered by msisdn, brings all four counters back
		// to zero.
		check(engine.run("command msisdn 0\ncounters\n"), "counters msisdn [0, 0, 0, 0]");
		engine.destroy();
	}

	@Test
	void interimReplacesNoClidIsIgnoredStopKeepsOnSessionContinueOrOtherSession() throws Exception
	{
		EngineRunner engine = new EngineRunner(deployment(server, "msisdn.msisdnResolver.sessionSwitch=true\n"), dir);
		engine.run("radius accounting 40=0x00000001 8=0x0a0a0003 31=13800138000 44=SESS-A\n"
				+ "radius accounting 40=0x00000003 8=0x0a0a0003 31=13800138001 44=SESS-A\n"
				+ "radius accounting 40=0x00000001 8=0x0a0a0004 30=cmnet\n");
		check(browse(engine, "10.10.0.3"), "X-Probe-Clid: +8613800138001");
		check(browse(engine, "10.10.0.4"), "X-Probe-Clid: null");
		// Neither Stop removes the record in this deployment, which sets sessionSwitch. The first
		// names another session, SESS-B, and the second carries vendor attribute 5535:48 with
		// value 1.
		engine.run("radius accounting 40=0x00000002 8=0x0a0a0003 31=13800138001 44=SESS-B\n"
				+ "radius accounting 40=0x00000002 8=0x0a0a0003 31=13800138001 44=SESS-A 26:5535:48=0x00000001\n");
		check(browse(engine, "10.10.0.3"), "X-Probe-Clid: +8613800138001");
		// Only this plain Stop for SESS-A removes the record; the counters then read [2, 2, 3, 2].
		check(engine.run("radius accounting 40=0x00000002 8=0x0a0a0003 31=13800138001 44=SESS-A\ncounters\n"),
				"counters msisdn [2, 2, 3, 2]");
		check(browse(engine, "10.10.0.3"), "X-Probe-Clid: null");
		engine.destroy();
	}
}

package cn.com.norverio.wapgw.pxlets.radius;

import static alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe.exchange;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import com.caltarex.dbase.server.DbaseServer;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UserTraceProxyletContextListener (RADIUS context) puts a traced user's IP and clid in
 * table 41; UserTraceSessionListener (HTTP sessions) gives new sessions from that IP the clid.
 */
class UserTraceProxyletContextListenerTest
{
	static final String CLID = "X-Probe-Clid: +8613912345678";
	static final String SESSIONS = "http.session.listeners=sessions\nsessions.class=cn.com.norverio.wapgw.pxlets.radius.UserTraceSessionListener\n"
			+ "http.request.chain=probe\nprobe.class=alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe\n";

	static String radiusSide(DbaseServer server)
	{
		return "platform.dbase.address=127.0.0.1\nplatform.dbase.port=" + server.getPort()
				+ "\ntracer.users=+8613912345678\nradius.accounting.chain=msisdn\nradius.context.listeners=trace\n"
				+ "msisdn.class=com.caltarex.radius.proxylets.MSISDNResolverProxylet\n"
				+ "msisdn.msisdnResolver.localCountryCode=CN\nmsisdn.msisdnResolver.maxLifeTime=30\n"
				+ "trace.class=cn.com.norverio.wapgw.pxlets.radius.UserTraceProxyletContextListener\n";
	}

	/**
	 * Runs radius, then a new session from client, until its clid is there (or not) as wanted: the
	 * table-41 commands and events are asynchronous.
	 */
	static String poll(EngineRunner radiusSide, EngineRunner engine, String radius, String client, boolean traced) throws Exception
	{
		String out = "";
		for (int i = 0; i < 25; i++) {
			radiusSide.run(radius);
			Thread.sleep(200);
			out = engine.run(exchange(client, "http://wap.example.com/") + "end " + client + "\n");
			if (out.contains(CLID) == traced)
				return out;
		}
		fail(out);
		return out;
	}

	@Test
	void tracedUsersIpGivesNewSessionsItsClidUntilStop(@TempDir File dir) throws Exception
	{
		DbaseServer server = DbaseServer.start(0);
		try {
			// 30 s: lapsing after 30 ms, the entry would be gone at the first look
			EngineRunner engine = new EngineRunner(radiusSide(server) + SESSIONS, dir);
			engine.run("radius accounting 40=0x00000001 8=0x0a0a0008 31=13800138000\n"
					+ "radius accounting 40=0x00000001 8=0x0a0a0007 31=13912345678\n");
			// the listener thread may start listening late: an Interim stores the entry again
			String out = poll(engine, engine, "radius accounting 40=0x00000003 8=0x0a0a0007 31=13912345678\n", "10.10.0.7", true);
			assertTrue(out.contains("X-Probe-Trace: +8613912345678"), out);
			assertTrue(engine.run(exchange("10.10.0.8", "http://wap.example.com/")).contains("X-Probe-Clid: null"));
			engine.run("radius accounting 40=0x00000002 8=0x0a0a0007 31=13912345678\n");
			poll(engine, engine, "", "10.10.0.7", false);
			engine.destroy();
		} finally {
			server.close();
		}
	}

	@Test
	void sessionListenerStartedBeforeTheDatabaseAddressIsKnownListensOnceItIs(@TempDir File dir) throws Exception
	{
		DbaseServer server = DbaseServer.start(0);
		try {
			EngineRunner http = new EngineRunner(SESSIONS, dir);
			Thread.sleep(300);
			EngineRunner radius = new EngineRunner(radiusSide(server), dir);
			poll(radius, http, "radius accounting 40=0x00000003 8=0x0a0a0007 31=13912345678\n", "10.10.0.7", true);
			radius.destroy();
			http.destroy();
		} finally {
			server.close();
		}
	}
}

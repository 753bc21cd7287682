/*
 * Tests the KillUser command-line tool against a database server that the test starts. First, an
 * engine with a header clid resolver and WebUserProxylet stores web users by client address in
 * that database. Then killUser points the tool at the same server through system properties and
 * captures what it writes on stderr. The test checks that trace and what SysUser then finds for
 * each address. A second test covers a missing argument and a port where no server listens any
 * more.
 */
package com.caltarex.radius.processes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;
import alcatel.tess.hometop.gateways.proxylets.utils.WebUser;

import com.caltarex.dbase.server.DbaseServer;
import com.caltarex.mgmt.bos.SysUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * KillUser's main disconnects the web users that the engine (WebUserProxylet) stored for
 * an address.
 */
class KillUserTest
{
	static String exchange(String client, String clid)
	{
		// An empty clid still leaves an "X-Msisdn: " line; the first test strips that line to send
		// a request with no clid header at all.
		return "http " + client + "\nGET http://wap.example.com/ HTTP/1.1\nX-Msisdn: " + clid + "\n\n--\n"
				+ "HTTP/1.1 200 OK\nContent-Length: 2\n\nok\n.\n";
	}

	/** Runs KillUser's main against the server at that port; returns its traces. */
	static String killUser(int port, String... args) throws Exception
	{
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream saved = System.err;
		// The tool takes the database address through GWUtils, so the system properties are set
		// and then loaded with configure before main runs.
		System.setProperty("platform.dbase.address", "127.0.0.1");
		System.setProperty("platform.dbase.port", String.valueOf(port));
		GWUtils.configure(System.getProperties());
		// stderr is swapped only around main, and the finally block restores it and clears the
		// properties even when main throws. The exception then reaches the caller, as the second
		// test needs.
		System.setErr(new PrintStream(err, true));
		try {
			KillUser.main(args);
		} finally {
			System.setErr(saved);
			System.clearProperty("platform.dbase.address");
			System.clearProperty("platform.dbase.port");
		}
		return err.toString();
	}

	@Test
	void theUsersOfTheAddressAreDisconnectedAndLeaveTheRegistry(@TempDir File dir) throws Exception
	{
		DbaseServer server = DbaseServer.start(0);
		EngineRunner engine = new EngineRunner("platform.dbase.address=127.0.0.1\nplatform.dbase.port=" + server.getPort() + "\n"
				+ "application.name=Http Agent\napplication.instance=wap1\napplication.host=gw1.example.net\n"
				+ "http.request.chain=resolver,webuser\n"
				+ "resolver.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxylet\n"
				+ "resolver.clidResolver.class=alcatel.tess.hometop.gateways.proxylets.clid.HeaderClidResolver\n"
				+ "webuser.class=alcatel.tess.hometop.gateways.proxylets.utils.WebUserProxylet\n", dir);
		try {
			// the session's first request has no clid: its clid-less record is replaced, not kept beside
			engine.run(exchange("10.20.30.40", "").replace("X-Msisdn: \n", "") + exchange("10.20.30.40", "13800000001")
					+ exchange("10.20.30.41", "13800000002"));
			// Exactly one user is stored for 10.20.30.40. The id of its web user interface is the
			// session that the kill trace must print in hex.
			SysUser[] stored = SysUser.getAllUsersByIp("10.20.30.40");
			assertEquals(1, stored.length);
			long session = ((WebUser.WebUserInterface) stored[0].getUserInterface()).getId();

			// The clid is passed first, then the address.
			String traces = killUser(server.getPort(), "+8613800000001", "10.20.30.40");
			assertTrue(traces.contains("kill user message to Http Agent/wap1/ (code 2): session " + Long.toHexString(session) + "\n"),
					traces);
			// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one
			// equals the number of kill messages. Two pieces, for example, means exactly one
			// message.
			assertEquals(1, traces.split("kill user message", -1).length - 1, traces);
			assertEquals(0, SysUser.getAllUsersByIp("10.20.30.40").length);
			assertEquals(1, SysUser.getAllUsersByIp("10.20.30.41").length);

			// A clid and address with no stored user produce no kill message.
			assertFalse(killUser(server.getPort(), "+8613800000009", "10.20.30.99").contains("kill user"));
		} finally {
			engine.destroy();
			server.close();
		}
	}

	@Test
	void missingArgumentsAndAnUnreachableDatabaseFail() throws Exception
	{
		// With only the address given, main fails with IllegalArgumentException; no server has
		// been started at this point.
		assertThrows(IllegalArgumentException.class, () -> KillUser.main(new String[] { "10.20.30.40" }));
		// The server is started and closed only to get a port that nothing listens on. The tool's
		// connection there fails with IOException, which killUser passes on after restoring
		// stderr.
		DbaseServer server = DbaseServer.start(0);
		int port = server.getPort();
		server.close();
		assertThrows(IOException.class, () -> killUser(port, "+8613800000001", "10.20.30.40"));
	}
}

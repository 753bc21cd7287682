package alcatel.tess.hometop.gateways.proxylets.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import com.caltarex.dbase.api.DbaseLib;
import com.caltarex.dbase.server.DbaseServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebUserProxylet after ClidResolverProxylet keeps the session's user in the user
 * registry (table 1 of the database server).
 */
class WebUserProxyletTest
{
	static final String DEPLOYMENT = "platform.dbase.address=127.0.0.1\n"
			+ "application.name=Http Agent\napplication.instance=wap1\napplication.host=gw1.example.net\n"
			+ "http.request.chain=resolver,webuser\n"
			+ "resolver.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxylet\n"
			+ "resolver.clidResolver.class=alcatel.tess.hometop.gateways.proxylets.clid.HeaderClidResolver\n"
			+ "webuser.class=alcatel.tess.hometop.gateways.proxylets.utils.WebUserProxylet\n";

	DbaseServer server;
	DbaseLib registry = new DbaseLib(1);

	@BeforeEach
	void start() throws Exception
	{
		server = DbaseServer.start(0);
		registry.connect("127.0.0.1", server.getPort());
	}

	@AfterEach
	void stop()
	{
		registry.disconnect();
		server.close();
	}

	static String exchange(String client, String headers)
	{
		return "http " + client + "\nGET http://wap.example.com/news HTTP/1.1\nHost: wap.example.com\n" + headers + "\n--\n"
				+ "HTTP/1.1 200 OK\nContent-Length: 2\n\nok\n.\n";
	}

	/** The registry's keys, the unique id of each shown as '*'. */
	List<String> users() throws Exception
	{
		List<String> keys = new ArrayList<String>();
		for (byte[] key : registry.list(null))
			keys.add(new String(key, "UTF-8").replaceAll("/[-0-9a-f]{36}$", "/*"));
		return keys;
	}

	@Test
	void userStoredAtFirstRequestStoredAgainWithItsClidAndRemovedAtSessionEnd(@TempDir File dir) throws Exception
	{
		EngineRunner engine = new EngineRunner(DEPLOYMENT + "platform.dbase.port=" + server.getPort() + "\n", dir);
		try {
			String out = engine.run(exchange("10.20.30.40", ""));
			assertTrue(out.contains("Host: wap.example.com\nX-Hts_user: true\n"), out);
			assertEquals(List.of("10.20.30.40//*"), users());

			engine.run(exchange("10.20.30.40", "X-Msisdn: 13800000001\n"));
			// the clid-less record is replaced
			assertEquals(List.of("10.20.30.40/+8613800000001/*"), users());
			engine.run(exchange("10.20.30.40", "X-Msisdn: 13800000001\n"));
			assertEquals(List.of("10.20.30.40/+8613800000001/*"), users());

			engine.run("end 10.20.30.40\n");
			assertEquals(List.of(), users());
		} finally {
			engine.destroy();
		}
	}

	@Test
	void markedRequestsAreSkippedIpv6IsNormalisedBypassTakesTheHeaderClid(@TempDir File dir) throws Exception
	{
		EngineRunner engine = new EngineRunner(DEPLOYMENT + "platform.dbase.port=" + server.getPort() + "\nengine.byPassSwitch=true\n", dir);
		try {
			String out = engine.run(exchange("10.20.30.50", "X-Hts_user: true\n"));
			assertTrue(out.contains("request forwarded"), out);
			engine.run(exchange("2001:db8::1", "") + exchange("10.20.30.51", "X-Msisdn: 13800000002\n"));
			assertEquals(List.of("10.20.30.51/13800000002/*", "2001:db8:0:0:0:0:0:1//*"), users());
		} finally {
			engine.destroy();
		}
	}
}

/*
 * Runs ClidAuthProxylet behind ClidResolverProxylet with a whitelist file in a temporary
 * directory. A listed clid is forwarded, and an unlisted one gets 401 for its whole session.
 * Setting the authenticator class again reloads the whitelist for new sessions only, while a class
 * that cannot be loaded is ignored.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ClidAuthProxylet with SimpleClidAuthenticator, after ClidResolverProxylet with
 * HeaderClidResolver.
 */
class ClidAuthProxyletTest
{
	/**
	 * The clid comes from X-Msisdn; the whitelist file name is relative and is found in the
	 * directory given to the runner.
	 */
	static final String DEPLOYMENT = "http.request.chain=resolver,auth\n"
			+ "resolver.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxylet\n"
			+ "resolver.clidResolver.class=alcatel.tess.hometop.gateways.proxylets.clid.HeaderClidResolver\n"
			+ "auth.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidAuthProxylet\n"
			+ "auth.clidAuth.className=alcatel.tess.hometop.gateways.proxylets.clid.SimpleClidAuthenticator\n"
			+ "auth.SimpleClidAuth.file=whitelist.properties\n";

	static String exchange(String client, String clid)
	{
		// Script form: the client address, the request, a -- line, then the server's response
		// closed by a . line. The number is national while the whitelist holds +8613800000001, so
		// a match needs the +86 that the resolver adds.
		return "http " + client + "\nGET http://wap.example.com/ HTTP/1.1\nX-Msisdn: " + clid + "\n\n--\n"
				+ "HTTP/1.1 200 OK\nContent-Length: 2\n\nok\n.\n";
	}

	@Test
	void whitelistedClidGoesOnOtherIsRefusedForTheSession(@TempDir File dir) throws Exception
	{
		Files.writeString(new File(dir, "whitelist.properties").toPath(), "+8613800000001=yes\n");
		EngineRunner engine = new EngineRunner(DEPLOYMENT, dir);
		String allowed = engine.run(exchange("10.0.0.1", "13800000001"));
		assertTrue(allowed.contains("request forwarded") && allowed.contains("HTTP/1.1 200 OK"), allowed);
		String refused = engine.run(exchange("10.0.0.2", "13800000002"));
		assertTrue(refused.contains("answered by auth") && refused.contains("HTTP/1.1 401 Unauthorized"), refused);
		// A second request in the refused session is refused again.
		String again = engine.run(exchange("10.0.0.2", "13800000002"));
		assertTrue(again.contains("HTTP/1.1 401 Unauthorized"), again);
		engine.destroy();
	}

	@Test
	void changedAuthenticatorClassReloadsTheAuthenticatorForNewSessions(@TempDir File dir) throws Exception
	{
		File whitelist = new File(dir, "whitelist.properties");
		Files.writeString(whitelist.toPath(), "+8613800000001=yes\n");
		EngineRunner engine = new EngineRunner(DEPLOYMENT, dir);
		assertTrue(engine.run(exchange("10.0.0.2", "13800000002")).contains("HTTP/1.1 401 Unauthorized"));
		Files.writeString(whitelist.toPath(), "+8613800000002=yes\n");
		engine.run("set auth clidAuth.className=alcatel.tess.hometop.gateways.proxylets.clid.SimpleClidAuthenticator\n");
		String fresh = engine.run(exchange("10.0.0.3", "13800000002"));
		assertTrue(fresh.contains("request forwarded"), fresh);
		// a class that cannot be loaded is refused, the engine goes on and the loaded authenticator stays
		fresh = engine.run("set auth clidAuth.className=no.such.Authenticator\n" + exchange("10.0.0.4", "13800000002"));
		assertTrue(fresh.contains("request forwarded"), fresh);
		String refused = engine.run(exchange("10.0.0.2", "13800000002"));
		assertTrue(refused.contains("HTTP/1.1 401 Unauthorized"), refused);
		engine.destroy();
	}
}

package alcatel.tess.hometop.gateways.proxylets.utils;

import static alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe.exchange;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HttpAuthProxylet.
 */
class HttpAuthProxyletTest
{
	@Test
	void authorizationsAreReplayedPerHost(@TempDir File dir) throws Exception
	{
		EngineRunner engine = new EngineRunner("http.request.chain=auth\nauth.class=" + HttpAuthProxylet.class.getName() + "\n", dir);
		engine.run(exchange("10.0.0.1", "http://intranet.example.com/a", "Authorization: Basic dXNlcjpwYXNzd29yZA==",
				"Proxy-Authorization: Basic cHJveHk6c2VjcmV0"));
		String out = engine.run(exchange("10.0.0.1", "http://Intranet.Example.com/b"));
		assertTrue(out.contains("Authorization: Basic dXNlcjpwYXNzd29yZA==\nProxy-Authorization: Basic cHJveHk6c2VjcmV0\n"), out);
		out = engine.run(exchange("10.0.0.1", "http://www.example.com/") + exchange("10.0.0.2", "http://intranet.example.com/b"));
		assertFalse(out.contains("Authorization"), out);
		// a request with one of them replaces both
		engine.run(exchange("10.0.0.1", "http://intranet.example.com/c", "Authorization: Basic b3RoZXI6cHc="));
		out = engine.run(exchange("10.0.0.1", "http://intranet.example.com/d"));
		assertTrue(out.contains("Authorization: Basic b3RoZXI6cHc=") && !out.contains("Proxy-Authorization"), out);
		engine.destroy();
	}
}

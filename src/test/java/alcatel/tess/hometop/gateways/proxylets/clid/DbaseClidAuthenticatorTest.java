/*
 * Starts a DbaseServer on a free port and fills table 18 from a clid file with DbaseClidPopulator.
 * It then checks that ClidAuthProxylet with DbaseClidAuthenticator forwards a listed clid and
 * answers an unlisted or empty one itself.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import static alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxyletTest.check;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import com.caltarex.dbase.server.DbaseServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ClidAuthProxylet with DbaseClidAuthenticator, table 18 filled by DbaseClidPopulator.
 */
class DbaseClidAuthenticatorTest
{
	@Test
	void clidsOfTable18AreAllowed(@TempDir File dir) throws Exception
	{
		DbaseServer dbase = DbaseServer.start(0);
		try {
			File clids = new File(dir, "clids.properties");
			Files.writeString(clids.toPath(), "+8613800138000\n+8613900139000\n");
			// The populator takes host, port and file path as arguments; it runs before the
			// engine, so the table is full at the first request.
			DbaseClidPopulator.main(new String[] { "127.0.0.1", String.valueOf(dbase.getPort()), clids.getPath() });
			String deployment = ClidAuthProxyletTest.DEPLOYMENT.replace("SimpleClidAuthenticator", "DbaseClidAuthenticator")
					+ "platform.dbase.address=127.0.0.1\nplatform.dbase.port=" + dbase.getPort() + "\n";
			String out = EngineRunner.run(deployment, ClidAuthProxyletTest.exchange("10.0.0.1", "13900139000")
					+ ClidAuthProxyletTest.exchange("10.0.0.2", "13700137000") + ClidAuthProxyletTest.exchange("10.0.0.3", ""), dir);
			// 13900139000 matches the listed +8613900139000 only once the +86 prefix is added.
			check(out, ">>> 10.0.0.1 request forwarded", ">>> 10.0.0.2 request answered by auth", ">>> 10.0.0.3 request answered by auth");
		} finally {
			dbase.close();
		}
	}
}

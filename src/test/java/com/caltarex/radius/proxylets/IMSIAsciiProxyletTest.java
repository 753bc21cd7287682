/*
 * Checks that IMSIAsciiProxylet, ahead of MSISDNResolverProxylet in the accounting chain, turns a
 * binary Calling-Station-Id into digits that browsing sessions then receive as their clid.
 */
package com.caltarex.radius.proxylets;

import static com.caltarex.radius.proxylets.MSISDNResolverProxyletTest.browse;
import static com.caltarex.radius.proxylets.MSISDNResolverProxyletTest.check;
import static com.caltarex.radius.proxylets.MSISDNResolverProxyletTest.deployment;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import com.caltarex.dbase.server.DbaseServer;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IMSIAsciiProxylet before MSISDNResolverProxylet turns a binary IMSI in Calling-Station-Id
 * into ASCII digits.
 */
class IMSIAsciiProxyletTest
{
	@Test
	void binaryImsiBecomesDigitsBeforeTheResolverStoresIt(@TempDir File dir) throws Exception
	{
		DbaseServer server = DbaseServer.start(0);
		try {
			EngineRunner engine = new EngineRunner(deployment(server, ""), dir);
			// The first request's value is given as raw bytes and is expected back as digits; the
			// second, already digits, is expected unchanged.
			check(engine.run("radius accounting 40=0x00000001 8=0x0a0a0005 31=0x040600000001020304050607080900\n"
					+ "radius accounting 40=0x00000001 8=0x0a0a0006 31=13912345678\n"),
					"31=460001234567890", "31=13912345678");
			check(browse(engine, "10.10.0.5"), "X-Probe-Clid: 460001234567890");
			engine.destroy();
		} finally {
			server.close();
		}
	}
}

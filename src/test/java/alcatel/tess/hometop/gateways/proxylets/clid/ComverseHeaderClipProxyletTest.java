/*
 * Checks that ComverseHeaderClipProxylet takes the User-IP value from X-Wap-PERSONALIZATION as the
 * session's client address and copies it into the header named by header.clip. This holds wherever
 * the value stands in the header and for IPv6 too; without the header, the connection's address is
 * kept.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import static alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxyletTest.check;
import static alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe.exchange;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ComverseHeaderClipProxylet.
 */
class ComverseHeaderClipProxyletTest
{
	@Test
	void userIpOfThePersonalizationHeaderBecomesTheClientAddress(@TempDir File dir) throws Exception
	{
		// header.clip names the header that receives the user's address.
		EngineRunner engine = new EngineRunner("header.clip=X-Forwarded-For\nhttp.request.chain=comverse,probe\ncomverse.class="
				+ ClidResolverProxyletTest.PKG + "ComverseHeaderClipProxylet\nprobe.class=" + ClidResolverProxyletTest.PKG + "SessionProbe\n", dir);
		check(engine.run(exchange("10.0.0.9", "http://wap.example.com/", "X-Wap-PERSONALIZATION: User-IP=10.20.30.40")),
				"X-Forwarded-For: 10.20.30.40", "X-Probe-Addr: 10.20.30.40");
		// With no personalization header, the probe shows the address the request came from.
		check(engine.run(exchange("10.0.0.8", "http://wap.example.com/")), "X-Probe-Addr: 10.0.0.8");
		check(engine.run(exchange("10.0.0.7", "http://wap.example.com/", "X-Wap-PERSONALIZATION: Bearer=gprs; User-IP=10.20.30.41")),
				"X-Probe-Addr: 10.20.30.41");
		check(engine.run(exchange("10.0.0.6", "http://wap.example.com/", "X-Wap-PERSONALIZATION: User-IP=2001:db8::e1")),
				"X-Probe-Addr: 2001:db8::e1");
		engine.destroy();
	}
}

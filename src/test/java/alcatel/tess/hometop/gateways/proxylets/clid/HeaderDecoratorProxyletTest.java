/*
 * Runs a request chain in which ClidResolverProxylet with HeaderClidResolver first stores the clid
 * from the request headers on the session. HeaderDecoratorProxylet then writes headers according
 * to the partner the URL belongs to. The same three header lines go to a trusted URL, an ordinary
 * partner's URL and an unlisted site, and the forwarded headers are checked for each. A second,
 * single-proxylet deployment then runs without the resolver.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import static alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxyletTest.check;
import static alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe.exchange;
import static org.junit.jupiter.api.Assertions.assertFalse;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HeaderDecoratorProxylet after ClidResolverProxylet with HeaderClidResolver.
 */
class HeaderDecoratorProxyletTest
{
	@Test
	void trustedPartnersGetPlainValuesOrdinaryOnesEncodedOthersNone(@TempDir File dir) throws Exception
	{
		// The mask names clid and clip. The ordinaryPartners value holds a comment line and an
		// escaped newline before its pattern, so that pattern must still be read.
		EngineRunner engine = new EngineRunner("http.request.chain=resolver,decorator\nresolver.class=" + ClidResolverProxyletTest.PKG
				+ "ClidResolverProxylet\nresolver.clidResolver.class=" + ClidResolverProxyletTest.PKG + "HeaderClidResolver\n"
				+ "decorator.class=" + ClidResolverProxyletTest.PKG + "HeaderDecoratorProxylet\ndecorator.headerDecorator.mask=clid,clip\n"
				+ "decorator.headerDecorator.trustedPartners=http://trusted.example.com/*\n"
				+ "decorator.headerDecorator.ordinaryPartners=# content partners\\n http://partner.example.com/*\n", dir);
		String[] in = { "X-Msisdn: 13800138000", "X-Apn: cmwap", "X-Clip: 192.0.2.7" };
		check(engine.run(exchange("10.0.0.1", "http://TRUSTED.example.com/", in)),
				"X-Msisdn: +8613800138000\nX-Apn: cmwap\nX-Clip: 10.0.0.1\n");
		String ordinary = engine.run(exchange("10.0.0.1", "http://partner.example.com/news", in));
		// Ordinary partners get the values Base64-encoded; for example, cmwap becomes Y213YXA=.
		// The clip is left out.
		check(ordinary, "X-Msisdn: Kzg2MTM4MDAxMzgwMDA=\nX-Apn: Y213YXA=\n");
		assertFalse(ordinary.contains("X-Clip"), ordinary);
		// A host matching neither pattern gets neither header.
		String other = engine.run(exchange("10.0.0.1", "http://www.example.org/", in));
		assertFalse(other.contains("X-Msisdn") || other.contains("X-Clip"), other);
		// The first engine is destroyed before the second deployment runs in its own engine.
		engine.destroy();
		// no clid in the session: the request's own clid header does not reach the partner
		String none = EngineRunner.run("http.request.chain=decorator\ndecorator.class=" + ClidResolverProxyletTest.PKG
				+ "HeaderDecoratorProxylet\ndecorator.headerDecorator.mask=clid\ndecorator.headerDecorator.trustedPartners=http://trusted.example.com/*\n",
				exchange("10.0.0.2", "http://trusted.example.com/", "X-Msisdn: +8613900139000"), dir);
		// Checks the whole output, so the header appears nowhere in the forwarded request.
		assertFalse(none.contains("X-Msisdn"), none);
	}
}

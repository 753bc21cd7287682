/*
 * Runs the LDAP example deployment with SimpleClidResolver supplying a fixed default clid, so the
 * authenticator's filter receives values the test chooses. Three requests, in order, show three
 * outcomes. A wildcard clid is refused. A clid that the default filter does not match is refused.
 * The same clid is accepted once the filter is changed at run time.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import static alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxyletTest.check;
import static alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe.exchange;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;
import alcatel.tess.hometop.gateways.proxylet.engine.LdapTestServer;

import org.junit.jupiter.api.Test;

/**
 * LdapClidAuthenticator's filter and its run-time change (the example run is in
 * LdapClidResolverTest).
 */
class LdapClidAuthenticatorTest
{
	@Test
	void clidIsEscapedInTheFilterAndFilterChangesAtRunTime() throws Exception
	{
		// try-with-resources closes the in-memory directory even when an assertion fails.
		try (LdapTestServer ldap = LdapClidResolverTest.directory()) {
			EngineRunner engine = new EngineRunner(LdapClidResolverTest.deployment(ldap,
					"resolver.clidResolver.class=" + ClidResolverProxyletTest.PKG + "SimpleClidResolver\nresolver.SCRes.defClid=*\n"),
					LdapClidResolverTest.EXAMPLE);
			// "(telephoneNumber=*)" would find every subscriber
			check(engine.run(exchange("10.0.0.1", "http://wap.example.com/")), "HTTP/1.1 401 Unauthorized");
			// The set command changes the resolver's defClid in the running engine before the
			// request from 10.0.0.2.
			check(engine.run("set resolver SCRes.defClid=subscriber1\n" + exchange("10.0.0.2", "http://wap.example.com/")),
					"HTTP/1.1 401 Unauthorized");
			// With the filter (cn=$(KEY)), the clid subscriber1 matches on cn, so the request is
			// forwarded carrying it as X-Msisdn.
			check(engine.run("set auth ldapClidAuthFilter=(cn=$(KEY))\n" + exchange("10.0.0.3", "http://wap.example.com/")),
					"request forwarded", "X-Msisdn: subscriber1");
			engine.destroy();
		}
	}
}

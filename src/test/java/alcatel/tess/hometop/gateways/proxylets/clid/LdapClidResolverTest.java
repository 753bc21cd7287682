/*
 * Loads the example in examples/ldap into an in-memory LDAP server and runs it. directory seeds
 * the server from the example's LDIF file. deployment points the example's properties at the test
 * server and appends extra properties. One test replays the example script and checks each
 * client's outcome. The other adds a mapping entry while the resolver is still retrying a lookup.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import static alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxyletTest.check;
import static alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe.exchange;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;
import alcatel.tess.hometop.gateways.proxylet.engine.LdapTestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * LdapClidResolver and LdapClidAuthenticator: the LDAP example of examples/ldap, its
 * directory in an in-memory LDAP server.
 */
class LdapClidResolverTest
{
	static final File EXAMPLE = new File("examples/ldap");

	static LdapTestServer directory() throws Exception
	{
		return new LdapTestServer(Files.readString(new File(EXAMPLE, "directory.ldif").toPath()));
	}

	static String deployment(LdapTestServer ldap, String more) throws Exception
	{
		// Replacing the example's fixed LDAP URL with getUrl points the deployment at the test
		// server; more is appended after the file's own properties.
		return Files.readString(new File(EXAMPLE, "deployment.properties").toPath()).replace("ldap://127.0.0.1:10389", ldap.getUrl()) + more;
	}

	@Test
	void exampleResolvesClidAndApnByIpAndAuthorisesSubscribers() throws Exception
	{
		try (LdapTestServer ldap = directory()) {
			String out = EngineRunner.run(deployment(ldap, ""), Files.readString(new File(EXAMPLE, "script.txt").toPath()), EXAMPLE);
			check(out.replace("\r\n", "\n"), ">>> 10.0.0.1 request forwarded\nGET http://wap.example.com/ HTTP/1.1\nHost: wap.example.com\n"
					+ "X-Msisdn: +8613800138000\nX-Apn: cmwap\n\n",
					">>> 10.0.0.2 request forwarded\nGET http://wap.example.com/ HTTP/1.1\nHost: wap.example.com\nX-Msisdn: +8613900139000\n\n",
					">>> 10.0.0.3 request answered by auth\n<<< 10.0.0.3 response\nHTTP/1.1 401 Unauthorized",
					">>> 10.0.0.4 request answered by auth\n<<< 10.0.0.4 response\nHTTP/1.1 401 Unauthorized");
		}
	}

	@Test
	void lookupIsRetriedMaxRetriesTimes() throws Exception
	{
		try (LdapTestServer ldap = directory()) {
			// maxRetries=4 lets the resolver repeat the lookup while the writer thread adds the
			// missing entry.
			EngineRunner engine = new EngineRunner(deployment(ldap, "resolver.ldapCRes.maxRetries=4\n"), EXAMPLE);
			// The entry is added 300 ms after start, while the request below is sent without
			// waiting, so finding the entry depends on the retries.
			Thread writer = new Thread(() -> {
				try {
					Thread.sleep(300);
					// carLicense holds the clid and the APN joined by //, and the check below
					// expects them as X-Msisdn and X-Apn.
					ldap.getServer().add("dn: cn=31302e302e302e35,ou=mappings,dc=example,dc=com", "objectClass: wirelessSubscriber",
							"cn: 31302e302e302e35", "carLicense: +8613800138000//cmnet");
				} catch (Exception e) {
					// The Runnable lambda cannot throw checked exceptions, so failures are wrapped
					// in an unchecked one.
					throw new IllegalStateException(e);
				}
			});
			writer.start();
			check(engine.run(exchange("10.0.0.5", "http://wap.example.com/")), "X-Msisdn: +8613800138000", "X-Apn: cmnet");
			// join waits for the writer before the engine is destroyed and the server closed.
			writer.join();
			engine.destroy();
		}
	}
}

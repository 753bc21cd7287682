package com.caltarex.radius.proxylets;

import static com.caltarex.radius.proxylets.MSISDNResolverProxyletTest.browse;
import static com.caltarex.radius.proxylets.MSISDNResolverProxyletTest.check;
import static org.junit.jupiter.api.Assertions.assertFalse;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;
import alcatel.tess.hometop.gateways.proxylet.engine.LdapTestServer;

import com.caltarex.dbase.server.DbaseServer;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LdapMSISDNListener, in the RADIUS context, mirrors MSISDNResolverProxylet's events into
 * LDAP with that proxylet's parameters; LdapClidResolver reads the entries back.
 */
class LdapMSISDNListenerTest
{
	@Test
	void startCreatesInterimReplacesStopDeletesTheEntry(@TempDir File dir) throws Exception
	{
		DbaseServer server = DbaseServer.start(0);
		try (LdapTestServer ldap = new LdapTestServer("dn: dc=example,dc=com\nobjectClass: domain\ndc: example\n\n"
				+ "dn: ou=mappings,dc=example,dc=com\nobjectClass: organizationalUnit\nou: mappings\n")) {
			// The same LDAP settings serve both proxylets: the IP is mapped to cn and the number
			// to carLicense. Below, the (?m)^ replacement prefixes every line with msisdn. or
			// resolver. In multiline mode ^ does not match after the final newline, so no stray
			// prefix is left at the end.
			String ldapParams = "ldap.ldapUrl=" + ldap.getUrl() + "\nldap.ldapRootDn=" + LdapTestServer.ADMIN_DN
					+ "\nldap.ldapRootPass=" + LdapTestServer.ADMIN_PASSWORD + "\nldapCRes.mappingDN=ou=mappings,dc=example,dc=com\n"
					+ "ldapCRes.mappingClass=wirelessSubscriber\nldapCRes.ipKey=cn\nldapCRes.msisdnKey=carLicense\n";
			EngineRunner engine = new EngineRunner("platform.dbase.address=127.0.0.1\nplatform.dbase.port=" + server.getPort()
					+ "\nradius.accounting.chain=msisdn\nradius.context.listeners=ldapmap\n"
					+ "ldapmap.class=com.caltarex.radius.proxylets.LdapMSISDNListener\n"
					+ "msisdn.class=com.caltarex.radius.proxylets.MSISDNResolverProxylet\nmsisdn.msisdnResolver.localCountryCode=CN\n"
					+ ldapParams.replaceAll("(?m)^", "msisdn.")
					+ "http.request.chain=resolver,probe\nresolver.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxylet\n"
					+ "resolver.clidResolver.class=alcatel.tess.hometop.gateways.proxylets.clid.LdapClidResolver\n"
					+ "resolver.ldapCRes.maxRetries=0\nresolver.ldapCRes.maxDelay=0\n"
					+ ldapParams.replaceAll("(?m)^", "resolver.")
					+ "probe.class=alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe\nprobe.keys=X-Apn\n", dir);
			engine.run("radius accounting 40=0x00000001 8=0x0a0a0009 31=13912345678 30=cmwap\n");
			check(browse(engine, "10.10.0.9"), "X-Probe-Clid: +8613912345678", "X-Probe-X-Apn: cmwap");
			// An Interim-Update (40=3) with another number and no APN replaces the entry rather
			// than merging into it. The clid changes and X-Apn disappears.
			engine.run("radius accounting 40=0x00000003 8=0x0a0a0009 31=13800138000\n");
			String replaced = browse(engine, "10.10.0.9");
			check(replaced, "X-Probe-Clid: +8613800138000");
			assertFalse(replaced.contains("X-Probe-X-Apn"), replaced);
			// A Stop (40=2) deletes the entry, so the resolver finds no clid and the probe prints
			// null.
			engine.run("radius accounting 40=0x00000002 8=0x0a0a0009 31=13800138000\n");
			check(browse(engine, "10.10.0.9"), "X-Probe-Clid: null");
			engine.destroy();
		} finally {
			server.close();
		}
	}
}

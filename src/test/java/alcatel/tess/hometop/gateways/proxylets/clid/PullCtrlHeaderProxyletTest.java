/*
 * Chains PullCtrlHeaderProxylet before SessionProbe, which writes session values back as X-Probe
 * headers, so the test sees what the pull proxylet stored. The first request carries X-Cinfo
 * headers and the second carries none.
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
 * PullCtrlHeaderProxylet.
 */
class PullCtrlHeaderProxyletTest
{
	@Test
	void cinfoHeadersGoOntoTheSessionAndAreStripped(@TempDir File dir) throws Exception
	{
		// probe.keys names the session attributes the probe reports; the remote id is always
		// reported as X-Probe-Clid.
		EngineRunner engine = new EngineRunner("http.request.chain=pull,probe\npull.class=" + ClidResolverProxyletTest.PKG
				+ "PullCtrlHeaderProxylet\nprobe.class=" + ClidResolverProxyletTest.PKG + "SessionProbe\n"
				+ "probe.keys=User-Agent,X-Apn,X-ASB-NAS-ID,X-NAS-IP,X-ASB-RAT-TYPE\n", dir);
		// Each X-Cinfo header maps to a session value: Clid to the remote id, Apn to X-Apn, Nasid
		// to X-ASB-NAS-ID, Nasip to X-NAS-IP and Rattype to X-ASB-RAT-TYPE.
		String out = engine.run(exchange("10.0.0.1", "http://wap.example.com/", "X-Cinfo-Clid: +8613800138000", "X-Cinfo-Apn: cmwap",
				"X-Cinfo-Nasid: ggsn01", "X-Cinfo-Nasip: 10.100.0.1", "X-Cinfo-Rattype: UTRAN", "X-Cinfo-Clip: 10.0.0.1",
				"User-Agent: Nokia6230i"));
		check(out, "X-Probe-Clid: +8613800138000", "X-Probe-X-Apn: cmwap", "X-Probe-X-ASB-NAS-ID: ggsn01",
				"X-Probe-X-NAS-IP: 10.100.0.1", "X-Probe-X-ASB-RAT-TYPE: UTRAN", "User-Agent: Nokia6230i");
		// No X-Cinfo header reaches the forwarded request, X-Cinfo-Clip included.
		assertFalse(out.contains("X-Cinfo"), out);
		// A later request from the same client without the headers yields a null remote id, so the
		// earlier clid is not kept.
		check(engine.run(exchange("10.0.0.1", "http://wap.example.com/")), "X-Probe-Clid: null");
		engine.destroy();
	}
}

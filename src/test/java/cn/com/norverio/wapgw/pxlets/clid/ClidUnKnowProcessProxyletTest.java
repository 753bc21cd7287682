/*
 * Runs a header-based clid resolver and then ClidUnKnowProcessProxylet over HTTP sessions from
 * several clients. It checks which requests without a clid get a refusal and which are forwarded,
 * both before and after the host list is changed at run time.
 */
package cn.com.norverio.wapgw.pxlets.clid;

import static alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe.exchange;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ClidUnKnowProcessProxylet after ClidResolverProxylet with HeaderClidResolver.
 */
class ClidUnKnowProcessProxyletTest
{
	@Test
	void requestsWithoutClidToListedHostsOrAllAreRefused(@TempDir File dir) throws Exception
	{
		// In the Java string, \\n puts a backslash and an n into the properties text, and
		// Properties.load reads that as a newline, so rejectKnowHosts holds two hosts, one per
		// line.
		EngineRunner engine = new EngineRunner("http.request.chain=resolver,unknown\n"
				+ "resolver.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxylet\n"
				+ "resolver.clidResolver.class=alcatel.tess.hometop.gateways.proxylets.clid.HeaderClidResolver\n"
				+ "unknown.class=cn.com.norverio.wapgw.pxlets.clid.ClidUnKnowProcessProxylet\n"
				+ "unknown.ClidUnKnowProcessProxylet.isEnabled=true\n"
				+ "unknown.ClidUnKnowProcessProxylet.rejectKnowHosts=mms.example.com\\n[2001:db8::1]\n", dir);
		String out = engine.run(exchange("10.0.0.1", "http://MMS.example.com/") + exchange("10.0.0.2", "http://www.example.com/")
				+ exchange("10.0.0.3", "http://mms.example.com/", "X-Msisdn: 13800138000")
				+ exchange("10.0.0.4", "http://[2001:0db8:0:0:0:0:0:1]/"));
		assertTrue(out.contains(">>> 10.0.0.1 request answered by unknown\n<<< 10.0.0.1 response\nHTTP/1.1 403 Forbidden")
				&& out.contains(">>> 10.0.0.2 request forwarded") && out.contains(">>> 10.0.0.3 request forwarded")
				&& out.contains(">>> 10.0.0.4 request answered by unknown"), out);
		// The set command changes the parameter of the running proxylet; with * any request
		// without a clid is answered, whatever its host, while a request with a clid still passes.
		out = engine.run("set unknown ClidUnKnowProcessProxylet.rejectKnowHosts=*\n" + exchange("10.0.0.2", "http://www.example.com/")
				+ exchange("10.0.0.3", "http://www.example.com/", "X-Msisdn: 13800138000"));
		assertTrue(out.contains(">>> 10.0.0.2 request answered by unknown") && out.contains(">>> 10.0.0.3 request forwarded"), out);
		engine.destroy();
	}
}

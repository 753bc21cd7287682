/*
 * Checks the connect records that ConnectLogProxylet writes when it runs after a
 * ClidResolverProxylet that reads the clid from headers. DEPLOYMENT sets up both proxylets, with
 * defaults for the NAS IP, NAS ID and RAT type. exchange builds one scripted request and its
 * answer. AccessLogProxyletTest.run feeds the script to the engine, and run[1] holds the connect
 * records. A record is expected at the first request of each client session and another when a
 * session ends, with header values where they were sent and the defaults otherwise.
 */
package cn.com.norverio.wapgw.pxlets.stat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ConnectLogProxylet after ClidResolverProxylet with HeaderClidResolver.
 */
class ConnectLogProxyletTest
{
	static final String DEPLOYMENT = "application.name=Http Agent\napplication.instance=wap1\n"
			+ "http.request.chain=resolver,connect\n"
			+ "resolver.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxylet\n"
			+ "resolver.clidResolver.class=alcatel.tess.hometop.gateways.proxylets.clid.HeaderClidResolver\n"
			+ "connect.class=cn.com.norverio.wapgw.pxlets.stat.ConnectLogProxylet\n"
			+ "connect.defaultValue.X-NAS-IP=10.200.0.1\nconnect.defaultValue.X-ASB-NAS-ID=GGSN-DEFAULT\n"
			+ "connect.defaultValue.X-ASB-RAT-TYPE=1\n";

	static String exchange(String client, String headers)
	{
		return "http " + client + "\nGET http://wap.example.com/ HTTP/1.1\nUser-Agent: Nokia6230/2.0\nX-Apn: cmwap\n" + headers
				+ "\n--\nHTTP/1.1 200 OK\nContent-Length: 2\n\nok\n.\n";
	}

	@Test
	void recordAtFirstRequestAndAtSessionEndHeadersOrDefaults(@TempDir File dir) throws Exception
	{
		EngineRunner engine = new EngineRunner(DEPLOYMENT, dir);
		String first = "X-Msisdn: 13800138000\nX-ASB-MDN: 13800138000\nX-ASB-NAS-ID: GGSN-BJ-01\nX-ASB-RAT-TYPE: 6\n";
		String[] run = AccessLogProxyletTest.run(engine, exchange("10.1.2.3", first) + exchange("10.1.2.3", first)
				+ exchange("10.1.2.4", "X-Msisdn: 13900139000\nX-NAS-IP: 10.200.1.7\n") + "end 10.1.2.3\n", "connect");
		engine.destroy();
		String one = "apn=cmwap\tlvl=notice\tips=10.1.2.3\tcli=+8613800138000\tmdn=13800138000\tsid=*\ttgm=*\tagt=wap1\tmsg=httpstack:\t"
				+ "nas=10.200.0.1\tbar=6\tnas_id=GGSN-BJ-01\t\tuat=Nokia6230/2.0\tstm=*";
		// The sid, tgm and stm values are masked to * first, so the comparison does not depend on
		// them. The second client sent X-NAS-IP but no NAS ID, RAT type or MDN. So nas comes from
		// its header, bar=1 and nas_id=GGSN-DEFAULT come from the defaults, and mdn stays empty.
		assertArrayEquals(new String[] { "connect: evt=0101\t" + one,
				"connect: evt=0101\tapn=cmwap\tlvl=notice\tips=10.1.2.4\tcli=+8613900139000\tmdn=\tsid=*\ttgm=*\tagt=wap1\t"
						+ "msg=httpstack:\tnas=10.200.1.7\tbar=1\tnas_id=GGSN-DEFAULT\t\tuat=Nokia6230/2.0\tstm=*",
				"connect: evt=0111\t" + one }, run[1].replaceAll("(sid|tgm|stm)=[^\t\n]*", "$1=*").split("\n"), run[1]);
	}
}

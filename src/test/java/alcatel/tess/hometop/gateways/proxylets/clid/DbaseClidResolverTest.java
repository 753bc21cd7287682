/*
 * Runs one engine with a RADIUS accounting chain and an HTTP chain against a fresh DbaseServer per
 * test. MSISDNResolverProxylet writes table-40 records keyed by client address, and
 * DbaseClidResolver reads them for that client's HTTP requests, retrying while a record is
 * missing.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import static alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxyletTest.check;
import static alcatel.tess.hometop.gateways.proxylets.clid.SessionProbe.exchange;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import com.caltarex.dbase.server.DbaseServer;
import com.caltarex.radius.proxylets.MSISDNResolverProxylet;
import com.caltarex.radius.utils.DbaseSerializer;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ClidResolverProxylet with DbaseClidResolver, reading the table-40 records that
 * MSISDNResolverProxylet writes for RADIUS accounting Starts in the same deployment.
 */
class DbaseClidResolverTest
{
	DbaseServer dbase;
	EngineRunner engine;

	@BeforeEach
	void start(@TempDir File dir) throws Exception
	{
		dbase = DbaseServer.start(0);
		// localCountryCode=CN is what gives 13800138000 the +86 prefix; dbMaxWait=1 bounds the
		// retries of a lookup that finds no record.
		engine = new EngineRunner("platform.dbase.address=127.0.0.1\nplatform.dbase.port=" + dbase.getPort() + "\n"
				+ "radius.accounting.chain=msisdn\nmsisdn.class=com.caltarex.radius.proxylets.MSISDNResolverProxylet\n"
				+ "msisdn.msisdnResolver.localCountryCode=CN\nhttp.request.chain=resolver,probe\n"
				+ "resolver.class=" + ClidResolverProxyletTest.PKG + "ClidResolverProxylet\n"
				+ "resolver.clidResolver.class=" + ClidResolverProxyletTest.PKG + "DbaseClidResolver\n"
				+ "resolver.DCRes.dbAddr=127.0.0.1\nresolver.DCRes.dbPort=" + dbase.getPort() + "\nresolver.DCRes.dbMaxWait=1\n"
				+ "probe.class=" + ClidResolverProxyletTest.PKG + "SessionProbe\n"
				+ "probe.keys=X-Apn,X-ASB-NAS-ID,X-NAS-IP,X-ASB-RAT-TYPE,X-3GPP2-BSID\n", dir);
	}

	@AfterEach
	void stop()
	{
		// The engine is stopped before the database it reads.
		engine.destroy();
		dbase.close();
	}

	/** An Accounting Start for ip, with Calling-Station-Id, APN, NAS, 3GPP RAT type UTRAN and a 3GPP2 BSID. */
	static String start(String ipHex, String msisdn, String sessionId)
	{
		// Each number=value pair is one attribute; the APN, NAS id and NAS address come back as
		// the probe's X-Apn, X-ASB-NAS-ID and X-NAS-IP headers.
		return "radius accounting 40=0x00000001 8=0x" + ipHex + " 31=" + msisdn + " 30=cmnet 32=ggsn01 4=0x0a640001 44="
				+ sessionId + " 26:10415:21=0x01 26:5535:10=00A10002F0A1\n";
	}

	@Test
	void recordOfAnAccountingStartResolvesWithItsBsidWhateverTheSessionSwitch() throws Exception
	{
		String out = engine.run(start("0a000001", "13800138000", "0A1B2C3D") + exchange("10.0.0.1", "http://wap.example.com/"));
		check(out, "X-Probe-Clid: +8613800138000", "X-Probe-X-Apn: cmnet", "X-Probe-X-ASB-NAS-ID: ggsn01",
				"X-Probe-X-NAS-IP: 10.100.0.1", "X-Probe-X-ASB-RAT-TYPE: UTRAN", "X-Probe-X-3GPP2-BSID: 00A10002F0A1");
		// the writer stores the session id before the BSID
		out = engine.run("set msisdn msisdnResolver.sessionSwitch=true\n" + start("0a000002", "13900139000", "0A1B2C3E")
				+ exchange("10.0.0.2", "http://wap.example.com/"));
		check(out, "X-Probe-Clid: +8613900139000", "X-Probe-X-3GPP2-BSID: 00A10002F0A1");
	}

	@Test
	void lookupIsRetriedUntilDbMaxWait() throws Exception
	{
		Thread writer = new Thread(() -> {
			try {
				// The record appears 300 ms after the request starts, so the first lookup misses
				// and only a retry finds it.
				Thread.sleep(300);
				new DbaseSerializer("127.0.0.1", dbase.getPort(), 40, 60, true)
						.serialize("10.0.0.3", new MSISDNResolverProxylet.ClidApnSet("+8613700137000", "cmwap", null));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		writer.start();
		check(engine.run(exchange("10.0.0.3", "http://wap.example.com/")), "X-Probe-Clid: +8613700137000", "X-Probe-X-Apn: cmwap");
		writer.join();
		check(engine.run(exchange("10.0.0.4", "http://wap.example.com/")), "X-Probe-Clid: null");
	}
}

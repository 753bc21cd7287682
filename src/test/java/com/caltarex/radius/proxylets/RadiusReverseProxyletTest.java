/*
 * Tests the two reverse proxylets, which answer RADIUS requests instead of forwarding them.
 * deployment puts one RadiusReverseProxylet in both the access and the accounting chain, adding
 * rev.access.result only when result is not null. The engine prints each answer's code and
 * attributes. The checks read the code (2 Access-Accept, 3 Access-Reject, 5 Accounting-Response)
 * and whether Proxy-State (33) was copied into the answer.
 */
package com.caltarex.radius.proxylets;

import static com.caltarex.radius.proxylets.MSISDNResolverProxyletTest.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import com.caltarex.proxylet.ProxyletException;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RadiusReverseProxylet answers Access- and Accounting-Requests;
 * RadiusAccountingReverseProxylet answers Accounting-Requests.
 */
class RadiusReverseProxyletTest
{
	static final String PKG = "com.caltarex.radius.proxylets.";

	static String deployment(String result)
	{
		return "radius.access.chain=rev\nradius.accounting.chain=rev\nrev.class=" + PKG + "RadiusReverseProxylet\n"
				+ (result == null ? "" : "rev.access.result=" + result + "\n");
	}

	@Test
	void accessAcceptedOrRejectedByPolicyProxyStateEchoed(@TempDir File dir) throws Exception
	{
		String access = "radius access 1=alice 4=0xc0a80101 33=0x0a1b2c3d\nradius access 1=bob\n";
		// Without a result setting both users are accepted. Only alice's request carried attribute
		// 33, so only her answer echoes it.
		check(EngineRunner.run(deployment(null), access, dir), "<<< radius access answered by rev: code=2 33=0x0a1b2c3d\n",
				"<<< radius access answered by rev: code=2\n");
		// With Reject, both access requests are rejected, and the accounting request is still
		// answered with code 5 and its Proxy-State.
		check(EngineRunner.run(deployment("Reject"), access
				+ "radius accounting 40=0x00000001 44=0A0B0C0D00000001 33=0x0a1b2c3d\n", dir),
				"<<< radius access answered by rev: code=3 33=0x0a1b2c3d\n", "<<< radius access answered by rev: code=3\n",
				"<<< radius accounting answered by rev: code=5 33=0x0a1b2c3d\n");
		// The value drop is refused while the engine initialises the chain, so construction fails
		// with ProxyletException.
		assertThrows(ProxyletException.class, () -> new EngineRunner(deployment("drop"), dir));
	}

	@Test
	void accountingReverseAnswersEveryAccountingRequest(@TempDir File dir) throws Exception
	{
		String out = EngineRunner.run("radius.accounting.chain=rev\nrev.class=" + PKG + "RadiusAccountingReverseProxylet\n",
				"radius accounting 40=0x00000001 8=0x0a0a0001 31=13912345678 33=0x0a1b2c3d\n", dir);
		// The whole output is compared, so the accounting-only proxylet must answer with code 5
		// and no attributes. Unlike RadiusReverseProxylet above, it does not echo Proxy-State.
		assertEquals("<<< radius accounting answered by rev: code=5\n", out);
	}
}

/*
 * Drives CookiesProxylet through the engine on both chains. Responses built by exchange carry
 * Set-Cookie headers that the proxylet records, and sent extracts the Cookie headers it adds to
 * later forwarded requests. Before each test the proxylet's static initialized flag is reset so
 * its shared settings load again. The first two tests cover path and domain matching, domain
 * checking, expiry and run-time setting changes. The third adds a clid resolver and the database
 * serializer so persistent cookies move to table 19 when a user's last session ends.
 */
package alcatel.tess.hometop.gateways.proxylets.cookies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.DbaseLib;
import com.caltarex.dbase.server.DbaseServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CookiesProxylet records the Set-Cookie headers of responses and sends the matching
 * cookies on later requests; with CookiesDbaseSerializer, persistent cookies outlive the
 * user's sessions in table 19.
 */
class CookiesProxyletTest
{
	/**
	 * The same proxylet sits in both the request and the response chain, so it can record cookies
	 * and send them; strong domain checking starts on.
	 */
	static final String COOKIES_DEPLOYMENT = "http.request.chain=cookies\nhttp.response.chain=cookies\n"
			+ "cookies.class=alcatel.tess.hometop.gateways.proxylets.cookies.CookiesProxylet\n"
			+ "cookies.cookiesStrongDomainChecking=true\n";

	@TempDir
	File dir;

	/** Each test is a new engine process: the proxylet loads its shared settings once a process. */
	@BeforeEach
	void newProcess() throws Exception
	{
		// Reflection clears the static flag. Without this, the settings loaded by the first engine
		// in this JVM would stay in force for later tests.
		Field initialized = CookiesProxylet.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.setBoolean(null, false);
	}

	/** One exchange of client with its request header lines; the origin sets the cookies. */
	static String exchange(String client, String headers, String url, String... setCookies)
	{
		// headers is either empty or lines that each end in a newline, since it is joined directly
		// to the blank line before --.
		StringBuilder sb = new StringBuilder("http " + client + "\nGET " + url + " HTTP/1.1\n" + headers
				+ "\n--\nHTTP/1.1 200 OK\n");
		for (String c : setCookies)
			sb.append("Set-Cookie: ").append(c).append('\n');
		return sb.append("Content-Length: 2\n\nok\n.\n").toString();
	}

	static String get(String url, String... setCookies)
	{
		return exchange("10.0.0.1", "", url, setCookies);
	}

	/** The Cookie headers of the forwarded request. */
	static List<String> sent(String out)
	{
		// Each Cookie line is one header, so a list of two means two headers were added.
		return out.lines().filter(l -> l.startsWith("Cookie: ")).collect(Collectors.toList());
	}

	@Test
	void setCookiesAreRecordedAndMatchingOnesSent() throws Exception
	{
		EngineRunner engine = new EngineRunner(COOKIES_DEPLOYMENT, dir);
		// Five cookies are set: top for path /, sid with no attributes, lang for the whole domain,
		// ad for .com and x for another domain; the checks below never see ad or x sent.
		String out = engine.run(get("http://www.example.com/shop/cart.html", "top=1; Path=/", "sid=31d4d96e",
				"lang=en; Domain=.example.com; Path=/", "ad=1; Domain=.com", "x=1; Domain=example.org"));
		// Set-Cookie headers still reach the client.
		assertTrue(out.contains("Set-Cookie: sid=31d4d96e\n"), out);
		// the deeper path first; the host's cookies, then those of its domain
		assertEquals(List.of("Cookie: sid=31d4d96e; top=1", "Cookie: lang=en"),
				sent(engine.run(get("http://www.example.com/shop/item.html?id=3"))));
		// sid took its default path from /shop/cart.html, so it went to /shop/item.html but is not
		// sent to /.
		assertEquals(List.of("Cookie: top=1", "Cookie: lang=en"), sent(engine.run(get("http://www.example.com/"))));
		engine.run(get("http://example.com/", "a=1"));
		// At example.com the host's a=1 and the domain cookie lang share one header, with a first.
		assertEquals(List.of("Cookie: a=1; lang=en"), sent(engine.run(get("http://example.com/"))));
		assertEquals(List.of(), sent(engine.run(get("http://www.example.org/"))));
		// After the client's session ends, none of its recorded cookies are sent.
		engine.run("end 10.0.0.1\n");
		assertEquals(List.of(), sent(engine.run(get("http://www.example.com/"))));
		engine.destroy();
	}

	@Test
	void domainCheckingSecureStrippingExpiryAndRequestCookies() throws Exception
	{
		EngineRunner engine = new EngineRunner(COOKIES_DEPLOYMENT, dir);
		String bank = "http://www.bank.co.uk/";
		engine.run(get("http://www.shop.co.uk/", "track=1; Domain=.co.uk", "basket=7; Domain=shop.co.uk"));
		assertEquals(List.of(), sent(engine.run(get(bank))));
		assertEquals(List.of("Cookie: basket=7"), sent(engine.run(get("http://img.shop.co.uk/"))));
		// Two set commands change the proxylet's settings in the running engine.
		engine.run("set cookies cookiesStrongDomainChecking=false\nset cookies cookiesIgnoreSecure=true\n");
		String out = engine.run(get("http://www.shop.co.uk/", "track=1; Domain=.co.uk",
				"basket=7; Domain=shop.co.uk; Max-Age=0"));
		// With these settings, the response reaches the client without any Set-Cookie header.
		assertFalse(out.contains("Set-Cookie"), out);
		assertEquals(List.of("Cookie: track=1"), sent(engine.run(get(bank))));
		assertEquals(List.of("Cookie: track=1"), sent(engine.run(get("http://www.shop.co.uk/"))));
		// A Cookie header the client sends itself wins over the recorded cookie of the same name:
		// track=2 goes out, not track=1.
		assertEquals(List.of("Cookie: track=2"), sent(engine.run(exchange("10.0.0.1", "Cookie: track=2\n", bank))));
		engine.destroy();
	}

	/**
	 * The clid HeaderClidResolver makes from X-Msisdn 13800000001; it is the key of the user's
	 * record in table 19.
	 */
	static final String CLID = "+8613800000001";

	static String user(String client, String url, String... setCookies)
	{
		// Every address sending this header is the same user, so sessions from different addresses
		// share one jar.
		return exchange(client, "X-Msisdn: 13800000001\n", url, setCookies);
	}

	@Test
	void persistentCookiesAreSavedWhenTheUsersLastSessionEnds() throws Exception
	{
		DbaseServer server = DbaseServer.start(0);
		DbaseLib table19 = new DbaseLib(19);
		EngineRunner engine = new EngineRunner("platform.dbase.address=127.0.0.1\nplatform.dbase.port=" + server.getPort()
				+ "\nhttp.request.chain=resolver,cookies\nhttp.response.chain=cookies\n"
				+ "resolver.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxylet\n"
				+ "resolver.clidResolver.class=alcatel.tess.hometop.gateways.proxylets.clid.HeaderClidResolver\n"
				+ "cookies.class=alcatel.tess.hometop.gateways.proxylets.cookies.CookiesProxylet\n"
				+ "cookies.cookiesSerClassName=alcatel.tess.hometop.gateways.proxylets.cookies.CookiesDbaseSerializer\n"
				+ "cookies.cookDbSerMaxPersLife=86400\n", dir);
		try {
			table19.connect("127.0.0.1", server.getPort());
			String url = "http://www.example.com/";
			engine.run(user("10.0.0.1", url, "pref=dark; Max-Age=3600", "sid=31d4d96e", "tok=9f; Max-Age=3600; Secure"));
			// A second address of the same user sees all three cookies, the Secure one included,
			// while both sessions are open.
			assertEquals(List.of("Cookie: pref=dark; sid=31d4d96e; tok=9f"), sent(engine.run(user("10.0.0.2", url))));
			engine.run("end 10.0.0.1\n");
			assertEquals(-13, assertThrows(DbaseException.class, () -> table19.get(CLID.getBytes())).getStatus());
			engine.run("end 10.0.0.2\n");
			// Once the last session has ended, a new session gets only pref from table 19. sid,
			// which has no Max-Age, and tok, marked Secure, do not come back.
			assertEquals(List.of("Cookie: pref=dark"), sent(engine.run(user("10.0.0.3", url))));
			engine.run("end 10.0.0.3\n");

			// a jar of an earlier session, released, that the collector finalizes during the next
			// session: finalize() releases it again
			Cookies old = Cookies.acquire(CLID);
			Cookies.release(old);
			engine.run(user("10.0.0.4", url));
			Cookies.release(old);
			engine.run(user("10.0.0.4", url, "lang=en; Max-Age=3600") + "end 10.0.0.4\n");
			assertEquals(List.of("Cookie: pref=dark; lang=en"), sent(engine.run(user("10.0.0.5", url) + "end 10.0.0.5\n")));
		} finally {
			// Engine first, then the table connection, then the server, so no client is still
			// connected when the server closes.
			engine.destroy();
			table19.disconnect();
			server.close();
		}
	}
}

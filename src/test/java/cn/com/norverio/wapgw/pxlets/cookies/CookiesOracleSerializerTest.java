/*
 * Runs CookiesProxylet with the Oracle serializer against a file-based H2 database, over four
 * sessions from different clients that share one X-Msisdn. It checks that persistent cookies are
 * written to TAB_PERSISTENT_COOKIES, sent again in later sessions and removed once the server
 * expires them.
 */
package cn.com.norverio.wapgw.pxlets.cookies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;
import alcatel.tess.hometop.gateways.proxylets.cookies.CookiesProxylet;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CookiesProxylet with CookiesOracleSerializer and OracleConnectionPool, on an H2 database
 * in Oracle mode made from the shipped schema file as the README shows.
 */
class CookiesOracleSerializerTest
{
	/**
	 * Builds one whole session for the client: the request with its clid header, '--', the
	 * response with an optional Set-Cookie, '.', then 'end', so the next call starts a new
	 * session.
	 */
	static String exchange(String client, String setCookie)
	{
		return "http " + client + "\nGET http://www.example.com/ HTTP/1.1\nX-Msisdn: 13900000002\n\n--\nHTTP/1.1 200 OK\n"
				+ (setCookie == null ? "" : "Set-Cookie: " + setCookie + "\n") + "Content-Length: 2\n\nok\n.\nend " + client + "\n";
	}

	static List<String> rows(String url) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(url, "wapgw", "secret");
				ResultSet rs = c.createStatement().executeQuery("select KEY, VALUE, EXPIRYTIME from TAB_PERSISTENT_COOKIES")) {
			while (rs.next()) {
				// Counts whole days left, truncated. An expiry 30 days after the write, read a
				// moment later, gives 29, whereas the one-hour Max-Age alone would give 0.
				long days = (rs.getTimestamp(3).getTime() - System.currentTimeMillis()) / 86400000L;
				// The Expires text is cut off so that the expected value does not depend on the
				// clock.
				rows.add(rs.getString(1) + " " + rs.getString(2).replaceAll("; Expires=.*", "") + " " + days);
			}
		}
		return rows;
	}

	@Test
	void persistentCookiesGoToTheTableAndComeBackInTheNextSession(@TempDir File dir) throws Exception
	{
		// The flag is static (setBoolean with a null target works only on static fields), so its
		// value would otherwise carry over from earlier engines in the same JVM.
		Field initialized = CookiesProxylet.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.setBoolean(null, false); // a new engine process
		// NON_KEYWORDS lets H2 accept the table's KEY and VALUE columns as plain identifiers.
		String url = "jdbc:h2:" + dir + "/cookies;MODE=Oracle;NON_KEYWORDS=KEY,VALUE";
		RunScript.main("-url", url, "-user", "wapgw", "-password", "secret", "-script",
				"src/main/resources/sql/tab_persistent_cookies.sql");
		EngineRunner engine = new EngineRunner("http.request.chain=resolver,cookies\nhttp.response.chain=cookies\n"
				+ "resolver.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxylet\n"
				+ "resolver.clidResolver.class=alcatel.tess.hometop.gateways.proxylets.clid.HeaderClidResolver\n"
				+ "cookies.class=alcatel.tess.hometop.gateways.proxylets.cookies.CookiesProxylet\n"
				+ "cookies.cookiesSerClassName=cn.com.norverio.wapgw.pxlets.cookies.CookiesOracleSerializer\n"
				+ "cookies.cookDbSerMaxPersLife=2592000\n" // 30 days
				+ "cookies.wapgw.oracle.jdbc.url=" + url + "\n"
				+ "cookies.wapgw.oracle.jdbc.uid=wapgw\ncookies.wapgw.oracle.jdbc.pwd=secret\n", dir);
		try {
			engine.run(exchange("10.0.0.1", "pref=dark; Max-Age=3600"));
			assertEquals(List.of("+8613900000002 pref=dark; Domain=www.example.com; Path=/ 29"), rows(url));
			// Another client with the same X-Msisdn is expected to get pref=dark in its forwarded
			// request.
			String out = engine.run(exchange("10.0.0.2", "lang=en; Max-Age=3600"));
			assertTrue(out.contains("\nCookie: pref=dark\n"), out);
			assertEquals(2, rows(url).size());
			// Deletions arrive in responses, so the third session still sends both cookies and the
			// fourth sends only lang.
			out = engine.run(exchange("10.0.0.3", "pref=; Max-Age=0") + exchange("10.0.0.4", "lang=; Max-Age=0"));
			assertTrue(out.contains("\nCookie: pref=dark; lang=en\n") && out.contains("\nCookie: lang=en\n"), out);
			assertEquals(List.of(), rows(url));
		} finally {
			engine.destroy();
		}
	}
}

package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpSession;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;

/**
 * Test helper placed last in a request chain: shows the session as the proxylets before it left
 * it, as headers of the forwarded request: X-Probe-Clid (remote id), X-Probe-Addr (remote
 * address), X-Probe-Trace (the tracer's user context) and X-Probe-&lt;key&gt; for each session attribute named in the parameter
 * {@code keys} (comma-separated) that is set.
 */
public class SessionProbe implements StreamedHttpRequestProxylet
{
	private String[] keys = {};

	public void init(ProxyletConfig c)
	{
		String k = c.getStringParameter("keys", "");
		if (!k.isEmpty())
			keys = k.split(",");
	}

	public int accept(HttpRequestProlog p, HttpHeaders h)
	{
		return 3;
	}

	public int doRequestHeaders(HttpRequestProlog p, HttpHeaders h)
	{
		HttpSession s = p.getSession();
		h.setHeader("X-Probe-Clid", String.valueOf(s.getRemoteId()));
		h.setHeader("X-Probe-Addr", String.valueOf(s.getRemoteAddr()));
		h.setHeader("X-Probe-Trace", String.valueOf(TracerManager.getContext()));
		for (String key : keys)
			if (s.getAttribute(key) != null)
				h.setHeader("X-Probe-" + key, String.valueOf(s.getAttribute(key)));
		return 10000;
	}

	public void doRequestBody(HttpBody b, boolean last)
	{
	}

	public void destroy()
	{
	}

	/**
	 * A script's HTTP exchange: a GET of url from client with the given header lines, answered
	 * 200 by the origin.
	 */
	public static String exchange(String client, String url, String... headers)
	{
		return "http " + client + "\nGET " + url + " HTTP/1.1\n" + (headers.length == 0 ? "" : String.join("\n", headers) + "\n")
				+ "\n--\nHTTP/1.1 200 OK\nContent-Length: 2\n\nok\n.\n";
	}

	public String getProxyletInfo()
	{
		return "session probe";
	}
}

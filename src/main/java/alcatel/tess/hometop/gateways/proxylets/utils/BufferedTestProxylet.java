package alcatel.tess.hometop.gateways.proxylets.utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.BufferedHttpRequestProxylet;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;

/**
 * This class is one of the simplest buffered proxylets. Method
 * accept always accepts the message. Methods doRequest and doResponse
 * do nothing but return a fixed code.
 */
public class BufferedTestProxylet implements
BufferedHttpRequestProxylet,
BufferedHttpResponseProxylet
{

	public void init(ProxyletConfig config) 
		throws ProxyletException {}

	public void destroy() {}

	public String getProxyletInfo() {
		return "BufferedTestProxylet by Example/version1.0";
	}

	/* test APIs */
	public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
		return 3;
	}

	public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
		return 3;
	}

	/* hooks */
	public int doRequest(HttpRequest request) 
		throws ProxyletException {
		return 10001;
	}

	public int doResponse(HttpResponse response) 
		throws ProxyletException {
		return 10001;
	}
}

/*
 * A do-nothing proxylet that joins both the streamed request chain and the streamed response
 * chain, so a streaming pipeline can be exercised without altering traffic. Both accept methods
 * answer 3 for every message and both header callbacks answer 10000. The body callbacks leave the
 * body untouched, so requests and responses pass through as they arrived.
 */
package alcatel.tess.hometop.gateways.proxylets.utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;

/**
 * This class is a simple implementation of StreamedHttpRequestProxylet and
 * StreamedHttpResponseProxylet to be used to debug proxylets that will use
 * streaming.
 */
public class StreamedTestProxylet implements StreamedHttpRequestProxylet, StreamedHttpResponseProxylet {

  public void init (ProxyletConfig pc) throws ProxyletException {
  }

  public void destroy () {
  }

  public String getProxyletInfo () {
    return "StreamedTestProxylet by Example/version1.0";
  }

  /**
   * Returns the same code 3 for every request, and the response overload below does the same, so
   * this class never filters out a message.
   */
  public int accept (HttpRequestProlog prolog, HttpHeaders headers) {
    return 3;
  }

  public int accept (HttpResponseProlog prolog, HttpHeaders headers) {
    return 3;
  }

  public int doRequestHeaders (final HttpRequestProlog prolog, HttpHeaders headers) throws ProxyletException {
    return 10000;
  }
 
  public void doRequestBody (final HttpBody body, boolean last) throws ProxyletException {
  }

  public int doResponseHeaders (final HttpResponseProlog prolog, HttpHeaders headers) throws ProxyletException {
    return 10000;
  }

  public void doResponseBody (final HttpBody body, boolean last) throws ProxyletException {
  }

}

package alcatel.tess.hometop.gateways.proxylets.utils;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;

/**
 * This Proxylet handles the www and proxy authorization headers for all http
 * requests. It saves the host - www authorization and host - proxy-authorization
 * in the http session whenever a request carries one of these headers, and adds
 * the saved values to subsequent requests to the same host as long as these
 * requests carry neither header.
 */
public class HttpAuthProxylet implements StreamedHttpRequestProxylet {

  public void init (ProxyletConfig config) throws ProxyletException {
  }

  public String getProxyletInfo () {
    return this.getClass().getName();
  }

  public int accept (HttpRequestProlog prolog, HttpHeaders headers) {
    return 3;
  }

  public int doRequestHeaders (HttpRequestProlog prolog, HttpHeaders headers) throws ProxyletException {
    String host = prolog.getURL().getHost();
    if (host != null) {
      host = host.toLowerCase();
      HostAuthorization hostAuth = (HostAuthorization) prolog.getSession().getAttribute(host);
      String wwwAuth = headers.getHeader("Authorization");
      String proxyAuth = headers.getHeader("Proxy-Authorization");
      if ((wwwAuth != null) || (proxyAuth != null)) {
        if (Traces.pxlet.isEnabled(6))
          Traces.pxlet.logInfo("saving www-auth and proxy-auth (" + host + ") in cache.");
        if (hostAuth == null) {
          hostAuth = new HostAuthorization();
        }
        hostAuth.wwwAuthorization = wwwAuth;
        hostAuth.proxyAuthorization = proxyAuth;
        prolog.getSession().setAttribute(host, hostAuth);
      }
      else {
        // No authorization header, look to the cache
        if (hostAuth != null) {
          if (hostAuth.wwwAuthorization != null) {
            if (Traces.pxlet.isEnabled(6))
              Traces.pxlet.logInfo("adding missing www-authorization for host: " + host);
            headers.setHeader("Authorization", hostAuth.wwwAuthorization);
          }
          if (hostAuth.proxyAuthorization != null) {
            if (Traces.pxlet.isEnabled(6))
              Traces.pxlet.logInfo("adding missing proxy-authorization for host: " + host);
            headers.setHeader("Proxy-Authorization", hostAuth.proxyAuthorization);
          }
        }
      }
    }
    return 10000;
  }
    
  public void doRequestBody (HttpBody httpBody, boolean last) throws ProxyletException {
  }

  public void destroy () {
  }

  static class HostAuthorization {
    String wwwAuthorization;
    String proxyAuthorization;
  }

}

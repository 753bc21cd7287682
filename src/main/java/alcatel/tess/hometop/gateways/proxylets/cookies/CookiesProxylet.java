package alcatel.tess.hometop.gateways.proxylets.cookies;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletUtils;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.proxylets.Constants;
import alcatel.tess.hometop.gateways.utils.Serializer;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;
import com.caltarex.proxylet.http.event.HttpSessionEvent;
import com.caltarex.proxylet.http.event.HttpSessionListener;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The Cookies Proxylet stores the cookies received in responses and applies the relevant
 * cookies to requests. One cookies database is kept per user (remote id) and attached to the
 * user's session.
 */
public class CookiesProxylet implements StreamedHttpRequestProxylet, StreamedHttpResponseProxylet,
    HttpSessionListener, ProxyletConfigListener {
  // In case cookies should get needed to be filtered,
  // we store the attr below
  public static final String COOKIES_ONOFF = "COOKIES_ONOFF";
  /**
   * Value of the session attribute COOKIES_ONOFF that makes both accept methods return 0, so this
   * proxylet skips that request or response.
   */
  public static final String OFF = "OFF";

  // Names of the properties we can use.
  public static final String CNF_COOKIE_SERIALIZER = "cookiesSerClassName";
  public static final String CNF_COOKIES_MAXPERSLIFE = "cookDbSerMaxPersLife";
  public static final String CNF_IGNORE_SECURE = "cookiesIgnoreSecure";
  public static final String CNF_STRONG_DOMAIN_CHECKING = "cookiesStrongDomainChecking";

  // DEBUG counters
  private static final AtomicLong count_release = new AtomicLong(0);
  private static final AtomicLong count_new = new AtomicLong(0);
  // end DEBUG

  private ProxyletConfig cnf;
  private ProxyletContext ctx;
  /**
   * Static and shared by every instance, so the shared Cookies settings are loaded and the
   * listener is registered once per class, under the class lock, and again after a destroy.
   */
  private static boolean initialized = false;

  /**
   * Called once per request config and once per response config; response configs return early, so
   * only a request config loads the shared settings.
   */
  public void init(ProxyletConfig cnf) throws ProxyletException {
    this.cnf = cnf;
    this.ctx = cnf.getProxyletContext();

    // this method is called for each request and response proxylet config.
    // The following code should only be run once.
    if (HttpProxyletUtils.isResponseProxylet(cnf))
      return;
    // Locking the class keeps two instances that start at the same time from both running the
    // one-time setup.
    synchronized (CookiesProxylet.class) {
      if (!initialized) {
        init(cnf, CNF_COOKIE_SERIALIZER);
        init(cnf, CNF_COOKIES_MAXPERSLIFE);
        init(cnf, CNF_IGNORE_SECURE);
        init(cnf, CNF_STRONG_DOMAIN_CHECKING);
        cnf.registerProxyletConfigListener(this);
        initialized = true;
      }
    }
  }

  /**
   * Re-applies each changed parameter by name; names that init(config, name) does not handle are
   * ignored.
   */
  public void configEvent(ProxyletConfigEvent evt) throws ProxyletException {
    String[] params = evt.getChangedParameters();
    ProxyletConfig cnf = evt.getProxyletConfig();
    for (int i = 0; i < params.length; i++)
      init(cnf, params[i]);
  }

  public String getProxyletInfo() {
    return getClass().getName();
  }

  // ========================================
  // Request/response proxylet's methods
  // ========================================

  public int accept(HttpRequestProlog requestProlog, HttpHeaders headers) {
    // Remote server URL could be null ...
    // If so just go to the end
    if (OFF.equals((String) requestProlog.getSession().getAttribute(COOKIES_ONOFF)))
      return 0;
    if (requestProlog.getURL() == null) {
      ctx
          .warn("CookiesProxylet: Can not accept null URL for remote id "
              + requestProlog.getSession().getRemoteId());
      return 0;
    }
    return 7;
  }

  public int accept(HttpResponseProlog responseProlog, HttpHeaders headers) {
    if (OFF.equals((String) responseProlog.getSession().getAttribute(COOKIES_ONOFF)))
      return 0;
    return 7;
  }

  public void doRequestBody(HttpBody body, boolean last) throws ProxyletException {
    return;
  }

  public int doRequestHeaders(HttpRequestProlog requestProlog, HttpHeaders headers)
      throws ProxyletException {
    HttpSessionFacade session = (HttpSessionFacade) requestProlog.getSession();
    // The first request of a session acquires the database for its remote id and stores it in the
    // session, so later requests and responses reuse it until sessionDestroyed releases it.
    Cookies cookies = (Cookies) session.getAttribute(Constants.COOKIES, false);
    if (cookies == null) {
      cookies = Cookies.acquire(session.getRemoteId());
      session.setAttribute(Constants.COOKIES, cookies);
    }
    cookies.applyRelevantCookies(requestProlog, headers);
    return 10000;
  }

  public void doResponseBody(HttpBody body, boolean last) throws ProxyletException {
    return;
  }

  public int doResponseHeaders(HttpResponseProlog responseProlog, HttpHeaders headers)
      throws ProxyletException {
    boolean isCookies = false;

    if (headers.getCookies().hasMoreElements())
      isCookies = true;

    // retrieve session in params
    HttpSessionFacade session = (HttpSessionFacade) responseProlog.getSession();
    // The second argument is true only when the response carries at least one cookie; if no
    // database comes back, nothing is recorded.
    Cookies cookies = (Cookies) session.getAttribute(Constants.COOKIES, isCookies);
    if (cookies != null)
      cookies.recordAnyCookies(responseProlog, headers);

    // With ignoreSecure set, the cookies are stripped from the response after being recorded, so
    // only the stored database keeps them.
    if (Cookies.ignoreSecure)
      headers.removeCookies();

    return 10000;
  }

  public void destroy() {
    if (cnf != null)
      cnf.deregisterProxyletConfigListener(this);
    // The serializer is static and shared; a failing close is swallowed so destroy always
    // finishes.
    try {
      if (Cookies.serializer != null)
        Cookies.serializer.close();
    } catch (Throwable th) {
    }
    // The next init loads the closed serializer anew and registers its listener again.
    synchronized (CookiesProxylet.class) {
      initialized = false;
    }
  }

  // ========================================
  // HttpSessionListener's methods
  // ========================================

  /** Increment Session's counter and dump the whole session if trace level is DEBUG */
  public void sessionCreated(HttpSessionEvent evt) {
    count_new.incrementAndGet();
    if (Traces.pxlet.isEnabled(7) && evt.getSession() != null) {
      Traces.pxlet.logDebug("sessionCreated\n\t" + "createTime:        "
          + evt.getSession().getCreationTime() + "\n\t" + "id:                "
          + evt.getSession().getId() + "\n\t" + "lastAccessedTime:  "
          + evt.getSession().getLastAccessedTime() + "\n\t" + "remoteAddr:        "
          + evt.getSession().getRemoteAddr() + "\n\t" + "remoteHost:        "
          + evt.getSession().getRemoteHost() + "\n\t" + "remoteId:          "
          + evt.getSession().getRemoteId());
    }
  }

  public void sessionDestroyed(HttpSessionEvent evt) {
    count_release.incrementAndGet();
    if (Traces.pxlet.isEnabled(7) && evt.getSession() != null) {
      Traces.pxlet.logDebug("sessionDestroyed\n\t" + "createTime:        "
          + evt.getSession().getCreationTime() + "\n\t" + "id:                "
          + evt.getSession().getId() + "\n\t" + "lastAccessedTime:  "
          + evt.getSession().getLastAccessedTime() + "\n\t" + "remoteAddr:        "
          + evt.getSession().getRemoteAddr() + "\n\t" + "remoteHost:        "
          + evt.getSession().getRemoteHost() + "\n\t" + "remoteId:          "
          + evt.getSession().getRemoteId());
    }
    // Releases the database acquired in doRequestHeaders; it is null when the session never
    // reached that method.
    Cookies cookies = (Cookies) evt.getSession().getAttribute(Constants.COOKIES);
    if (cookies != null)
      Cookies.release(cookies);
  }

  // ========================================
  // Helpers
  // ========================================

  /** Initializer */
  protected void init(ProxyletConfig config, String name) throws ProxyletException {
    // cookie database
    //
    if (name.equalsIgnoreCase(CNF_COOKIE_SERIALIZER)) {
      Traces.pxlet.logInfo("loading " + getClass() + " properties: " + name + "="
          + config.getStringParameter(name, null));

      String clsName = config.getStringParameter(CNF_COOKIE_SERIALIZER, null);
      Serializer serializer = null;
      // A missing parameter or "none" turns serialization off.
      if (clsName != null && !clsName.equals("none")) {
        try {
          serializer = ((Serializer) Class.forName(clsName).newInstance());
          serializer.init(ProxyletUtils.getConfig(config));
          // Assigned only after init succeeds, so a failed load throws and leaves the previous
          // serializer in place; once replaced, the previous one is closed.
          Serializer old = Cookies.serializer;
          Cookies.serializer = serializer;
          if (old != null)
            old.close();
        } catch (Exception ex) {
          throw new ProxyletException("Exception while loading the Cookies serializer: " + ex);
        }
      } else {
        if (Cookies.serializer != null)
          Cookies.serializer.close();
        Cookies.serializer = null;
      }
    } else if (name.equalsIgnoreCase(CNF_COOKIES_MAXPERSLIFE)) {
      Traces.pxlet.logInfo("loading " + getClass() + " properties: " + name + "="
          + config.getStringParameter(name, null));
      // Defaults to 0 when the parameter is absent.
      Cookies.maxPersCookieLife = config.getIntParameter(CNF_COOKIES_MAXPERSLIFE, 0);
    } else if (name.equalsIgnoreCase(CNF_IGNORE_SECURE))
      Cookies.ignoreSecure = config.getBooleanParameter(name, false);
    else if (name.equalsIgnoreCase(CNF_STRONG_DOMAIN_CHECKING))
      Cookies.strongDomainChecking = config.getBooleanParameter(name, false);
  }
}

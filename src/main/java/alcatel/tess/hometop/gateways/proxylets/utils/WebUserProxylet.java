/*
 * Registers each HTTP session's user in a database cache when it is first seen, registers it again
 * if a clid turns up later, and removes it when the session ends. doRequestHeaders looks for a
 * SysUserKey stored in the session under the private WEBUSER key. If one is found, it refreshes it
 * with keepAlive; if not, it builds a WebUser from the session's remote id and address, the
 * protocol header and the configured application parameters, stores it, and saves the key in the
 * session. The X-Hts_user request header marks requests that were already handled, so later passes
 * skip the lookup. sessionDestroyed reads the same attribute to remove the stored user, and init
 * must run first because it sets ctx, cnf and appName.
 */
package alcatel.tess.hometop.gateways.proxylets.utils;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletConstants;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.bos.SysUserKey;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.event.HttpSessionEvent;
import com.caltarex.proxylet.http.event.HttpSessionListener;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * This proxylet is servlet agnostic, it will register
 * an http user when it is seen in a request for the first
 * time.
 */
public class WebUserProxylet
  implements StreamedHttpRequestProxylet, HttpSessionListener {

  public void init(ProxyletConfig cnf)
    throws ProxyletException {

    ctx = cnf.getProxyletContext();
    this.cnf = cnf;

    // Defaults to empty. It is compared with "Http Agent", ignoring case, to decide whether a clid
    // from a request header may replace the session's remote id.
    appName = cnf.getStringParameter("application.name", "");

    ctx.debug("WebUserProxylet: appName=" + appName);
  }

  public void destroy() {
    // fc is static, so this disconnects the cache shared by every instance of the class.
    fc.disconnect();
  }

  public String getProxyletInfo() {
    return info;
  }

  public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
    // Constant result; the prolog and headers are never inspected.
    return 7;
  }

  public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers)
    throws ProxyletException {

    // already known?
    if (headers.getHeader("X-Hts_user") != null) {
      // Same code as the normal path, so a marked request passes on without touching the session.
      return 10000;
    }

    HttpSessionFacade hsf = (HttpSessionFacade) prolog.getSession();
    // Locking the session facade serialises concurrent requests of one session, so two of them
    // can't both find no user and store two entries.
    synchronized (hsf) {
      // The key is a static Object private to this class, so no other code can reach this
      // attribute by name.
      SysUserKey webUser = (SysUserKey) hsf.getAttribute(WEBUSER, false);
      int maxage = HttpSessionFacade.getDbMaxAge();
      try {
        if (webUser != null) {

          // check if update needed
          if ((webUser.getClidKey().length - webUser.getIpKey().length == 1) &&
           (hsf.getRemoteId() != null)) {

            // this was stored as a 'no-clid',
            // but clid is available in fact.
            webUser = null;
          } // update keyedtime
          else {
            // A known user, with or without a clid, only has its keyed time extended by the
            // database max age.
            webUser.keepAlive(maxage);
          }
        }

        if (webUser == null) {

          if (ctx.isDebugEnabled()) {
            ctx.debug("WebUserProxylet: registering new web user in database");
          }

          if (hsf.getRemoteAddr() == null) {
            ctx.warn(
              "WebUserProxylet: can not register web user" +
              " (neither clid nor ip address are known");
            // ignore this user at all
            return 10000;
          }

					String remoteClid = hsf.getRemoteId();
					// Applies only when the bypass switch is on and appName matches. A blank or
					// missing header keeps the session's remote id, which may be null.
					if((ProxyletConstants.byPassSwitch)&&appName.equalsIgnoreCase("Http Agent")){
					    String headerClid = headers.getHeader(GWUtils.getClidHeaderName());
					    if(headerClid!=null&&headerClid.trim().length()>0){
					        remoteClid = headerClid;
					        ctx.debug("WebUserProxylet: get mdn from headers headerClid="+headerClid);
							}
					}
					
          // An address that parses as IPv6 is rewritten to the standard text from InetAddress; any
          // other address is kept as given.
          String ip6format = this.convertStdIPV6Address(hsf.getRemoteAddr());
          if (ctx.isDebugEnabled())
            ctx.debug("WebUserProxylet: registering new web user, IP="+ip6format);
          // store returns the key kept in the session. Later requests compare its clid and ip key
          // lengths to spot an entry stored without a clid.
          webUser =
            new WebUser(remoteClid, ip6format, this.isSecure(headers),
            cnf.getStringParameter("application.name"),
            cnf.getStringParameter("application.instance"),
            cnf.getStringParameter("application.host"),
            hsf.getId()).
            store(null, maxage);
          hsf.setAttribute(WEBUSER, webUser);
        }
      } catch (Throwable t) {
        // Any failure, including from store, is only logged; the request is still marked and the
        // method returns normally.
        ctx.warn("WebUserProxylet: registered wed user " +
						         hsf.getRemoteAddr() + " in dbcache", t);
      }
    }

    // mark the request, so that the user is not looked up again
    headers.setHeader("X-Hts_user", "true");
    
    return 10000;
  }

  /**
   * The initial empty value is what is returned if getByName throws, after the stack trace is
   * printed.
   */
  private String convertStdIPV6Address(String stdIPV6Add){
		String ostr = "";
		
		try {
		  InetAddress inadd = InetAddress.getByName(stdIPV6Add);
		  if(inadd instanceof Inet6Address){
		  	ostr = inadd.getHostAddress();
		  }else{
		  	ostr = stdIPV6Add;
		  }
		}catch(Exception ex){
		  ex.printStackTrace();
		}

		return ostr;
  }

  public void doRequestBody(HttpBody body, boolean isLast)
    throws ProxyletException {
  }

  public void sessionCreated(HttpSessionEvent ev) {
  }

  public void sessionDestroyed(HttpSessionEvent ev) {

    // remove the web user from the database
    HttpSessionFacade hsf = (HttpSessionFacade) ev.getSession();
    ProxyletContext ctx = hsf.getProxyletContext();

    SysUserKey u = (SysUserKey) hsf.getAttribute(WEBUSER, false);
    // Same clid-versus-ip key length test as doRequestHeaders; a notice is logged at trace level 5
    // only for entries stored without a clid.
    if (u != null && (u.getClidKey().length - u.getIpKey().length == 1) &&
      Traces.pxlet.isEnabled(5)) {
      Traces.pxlet.logNotice("WebUserProxylet: sessionDestroyed for noclid IP :" +
        hsf.getRemoteAddr());
    }

    if (ctx.isDebugEnabled()) {
      ctx.debug("WebUserProxylet: sessionDestroyed (id=" + hsf.getId() + ")");
    }

    try {
      // Runs even when the session never stored a user, in which case u is null.
      SysUser.removeIfExists(u);
    } catch (Exception ex) {
      ctx.warn("WebUserProxylet: could not remove web user from database",
        ex);
    }
  }

  private boolean isSecure(HttpHeaders headers) {
    String prot = headers.getHeader(GWUtils.getProtocolHeaderName());
    // Only the value "https", ignoring case, counts as secure; a missing header counts as not
    // secure.
    return ((prot != null) && prot.equalsIgnoreCase("https"));
  }

  private ProxyletContext ctx;
  private ProxyletConfig cnf;
  private String info = getClass().getName();

  private static final Object WEBUSER = new Object();
  private static final FastCache fc;

  // optional  app. name
  private String appName;

  static {
    try {
      // A failure creating the cache is wrapped, so loading the class fails and no instance can be
      // made.
      fc = new FastCache();
    } catch (Throwable t) {
      throw new ExceptionInInitializerError(t);
    }
  }

}

package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

/**
 * LDAP-based clid authenticator
 */
public class LdapClidAuthenticator implements ClidAuthenticator, ProxyletConfigListener {

  /** base distinguished name for msisdn subtrees */
  public static final String CNF_AUTH_LDAP_SEARCHBASE = "ldapClidAuthSrchBase";

  /** LDAP search filter */
  public static final String CNF_AUTH_LDAP_FILTER = "ldapClidAuthFilter";

  /** LDAP search context */
  protected DirContext ctx;

  /** LDAP search controls */
  protected SearchControls constraints;

  /** 
   * In the filter attribute, FILTER_KEY will be substituted with the clid
   */
  protected static final String FILTER_KEY = "$(KEY)";

  /** ldap search base */
  protected String searchBase;

  /** ldap search filter */
  protected String filter;

  /** ClId attribute name */
  protected String clidAttrName;

  /** ldap context factory class name */
  protected String initCtx;

  /** ldap protocol service url */
  protected String ldapService;

  /**Root distinguished name.*/
  protected String rootDN;

  /** Root distinguished name password.*/
  protected String rootPswd;

  /** proxylet configuration */
  protected ProxyletConfig cnf;


  /**
   * proxylet initialization
   */
  public void init(ProxyletConfig cnf) throws ProxyletException {
    // Settings are read first because init() connects with them. cnf is kept so destroy can
    // deregister the listener.
    this.searchBase = cnf.getStringParameter(CNF_AUTH_LDAP_SEARCHBASE);
    this.filter = cnf.getStringParameter(CNF_AUTH_LDAP_FILTER);
    this.initCtx = cnf.getStringParameter("ldap.ldapInitCtx");
    this.ldapService = cnf.getStringParameter("ldap.ldapUrl");
    this.rootDN = cnf.getStringParameter("ldap.ldapRootDn", null);
    this.rootPswd = cnf.getStringParameter("ldap.ldapRootPass", null);
    this.init();
    cnf.registerProxyletConfigListener(this);
    this.cnf = cnf;
  }

  /**
   * reload properties on config modification
   */
  public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
    // Several relevant keys in one event still cause only one reconnect.
    String[] keys = event.getChangedParameters();
    ProxyletConfig cnf = event.getProxyletConfig();
    boolean rebuild = false;
    for (int i=0; i<keys.length; i++) {
      if (keys[i].equalsIgnoreCase(CNF_AUTH_LDAP_SEARCHBASE)) {
        this.searchBase = cnf.getStringParameter(CNF_AUTH_LDAP_SEARCHBASE);
        rebuild = true;
      } else if (keys[i].equalsIgnoreCase(CNF_AUTH_LDAP_FILTER)) {
        this.filter = cnf.getStringParameter(CNF_AUTH_LDAP_FILTER);
        rebuild = true;
      } else if (keys[i].equalsIgnoreCase("ldap.ldapInitCtx")) {
        this.initCtx = cnf.getStringParameter("ldap.ldapInitCtx");
        rebuild = true;
      } else if (keys[i].equalsIgnoreCase("ldap.ldapUrl")) {
        this.ldapService = cnf.getStringParameter("ldap.ldapUrl");
        rebuild = true;
      } else if (keys[i].equalsIgnoreCase("ldap.ldapRootDn")) {
        this.rootDN = cnf.getStringParameter("ldap.ldapRootDn", null);
        rebuild = true;
      } else if (keys[i].equalsIgnoreCase("ldap.ldapRootPass")) {
        this.rootPswd = cnf.getStringParameter("ldap.ldapRootPass", null);
        rebuild = true;
      }
    }
    if (rebuild) {
      // the context of the old settings is closed before the new one is made
      if (this.ctx!=null) {
        try {
          this.ctx.close();
        } catch (NamingException nx) {
          // ignored on close
        }
      }
      this.init();
    }
  }

  /**
   * When a proxylet can block
   */
  public boolean mayBlock() {
    return true;
  }

  /**
   * Destroy the LdapClidAuthenticator
   */
  @Override
  public void finalize() throws Throwable {
    // destroy may run both explicitly and from here. Nulling ctx keeps the second pass from
    // closing it again.
    destroy();
    super.finalize();
  }

  /**
   * Destroy the LdapClidAuthenticator
   */
  public void destroy() {
    Traces.pxlet.logInfo("Ldap clid authenticator destroyed");
    if (cnf != null) {
      cnf.deregisterProxyletConfigListener(this);
    }
    try {
      if (ctx != null) {
        ctx.close();
        ctx=null;
      }
    } catch (Throwable t) {
      // Ignored on close
    }
  }

  /**
   * authenticate a clId
   * @param clId the clId to authenticate
   * @return true if authentication OK
   */
  public boolean authenticate(String clId) throws java.io.IOException {
    String exactFilter = null;
    // A null clid fails without any LDAP call.
    if (clId==null) {
      return false;
    }
    int i;
    // Only the first $(KEY) is replaced, by the escaped clid. For example, "(msisdn=$(KEY))" with
    // clid "33*" gives "(msisdn=33\2a)". Without the key, the filter is used unchanged for every
    // clid.
    if ( (i=this.filter.indexOf(FILTER_KEY)) != -1 ) {
      exactFilter = this.filter.substring(0,i) + escapeFilterValue(clId) + 
        this.filter.substring(i+FILTER_KEY.length());
    } else {
      exactFilter = this.filter;
    }
    // At most two attempts. On a NamingException the context is closed and rebuilt, then the
    // search runs once more. A second failure returns false, so an LDAP outage looks like a failed
    // authentication.
    for (int j=0; j<2; j++) {
      try {
        NamingEnumeration answer = this.ctx.search(searchBase,exactFilter,constraints);
        // Success means at least one entry under searchBase, subtree scope, matches the filter.
        boolean found = (answer!=null && answer.hasMore());
        if (answer!=null) {
          answer.close();
        }
        return found;
      } catch (NamingException ne) {
        // we lost our connection with Ldap server: try again...
        Traces.pxlet.logInfo("lost ldap clid authenticator connection, trying again");
        if (this.ctx!=null) {
          try {
            this.ctx.close();
          } catch (NamingException nx) {
            // ignored on close
          }
        }
        try {
          this.init();
        } catch (ProxyletException pe) {
          Traces.pxlet.logInfo("could not connect to ldap server: "+pe.toString());
        }
      }
    }
    return false;
  }

  /**
   * Escapes the LDAP filter special characters of a value.
   */
  private static String escapeFilterValue(String value) {
    // Backslash, '*', '(', ')' and NUL become a backslash plus two hex digits, so a clid cannot
    // change the structure of the filter.
    StringBuffer sb = new StringBuffer();
    for (int k = 0; k < value.length(); k++) {
      char c = value.charAt(k);
      switch (c) {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** 
   * Init the lookup
   * @throws ProxyletException if an error arise in initialization
   */
  private void init() throws ProxyletException {
    // Principal and credentials are set only when configured. A failure is rethrown as
    // ProxyletException, and the caller in authenticate only logs it.
    try {
      Hashtable env = new Hashtable(5,0.75f);

      env.put(Context.INITIAL_CONTEXT_FACTORY, this.initCtx);
      env.put(Context.SECURITY_AUTHENTICATION, "simple");

      env.put(Context.PROVIDER_URL, this.ldapService);
      if (this.rootDN!=null) {
        env.put(Context.SECURITY_PRINCIPAL, this.rootDN);
      }
      if (this.rootPswd!=null) {
        env.put(Context.SECURITY_CREDENTIALS, this.rootPswd);
      }

      ctx = new InitialDirContext(env);
      this.constraints = new SearchControls();
      this.constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
    } catch (NamingException ne) {
			throw new ProxyletException("Exception while initializing LdapClidAuthenticator: " + ne);
    }
  }


}

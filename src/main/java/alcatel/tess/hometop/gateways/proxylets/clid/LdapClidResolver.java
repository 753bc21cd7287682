package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.utils.Coder;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpHeaders;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

/**
 * Maps a client IP to a clid by reading the msisdnKey attribute of the entry "ipKey=<uuencoded
 * ip>,mappingDN".
 */
public class LdapClidResolver implements ClidResolver, ProxyletConfigListener {

  public static final String CNF_MAXRETRIES = "ldapCRes.maxRetries";
  public static final String CNF_MAXDELAY = "ldapCRes.maxDelay";
  public static final String CNF_MAPPING_DN = "ldapCRes.mappingDN";
  public static final String 		CNF_MAPPING_CLASS = "ldapCRes.mappingClass";
  public static final String 		CNF_IP_KEY = "ldapCRes.ipKey";
  public static final String 		CNF_MSISDN_KEY = "ldapCRes.msisdnKey";

  /** proxylet configuration */
  protected ProxyletConfig cnf;
  /** proxylet context */
  protected ProxyletContext ctx;

  /** The url of the ldap server to use when resolving.*/
  private String ldapUrl;
  /** The administrator DN to pass to the ldap server.*/
  private String ldapAdminDN;
  /** The password of the administrator.*/
  private String ldapAdminPass;
  /** The root DN of the mapping.*/
  private String mappingDN;
  /** The 'class' name of the mapping.*/
  private String mappingClass;
  /** The key naming the client IP in the mapping DN.*/
  private String ipKey;
  /** The attribute holding the msisdn in the mapping.*/
  private String msisdnKey;
  /**The maximum number of retries when resolving a clid.*/
  protected int maxRetries;
  /** The delay between retries, in ms.*/
  protected int delayMs;

  /**Naming context use for LDAP operation.*/
  private DirContext dirctx;
  /**Controls on ldap operation.*/
  private SearchControls constraints;

  /** The factory to create accessor to ldap server.*/
  private static final String INIT_CTX="com.sun.jndi.ldap.LdapCtxFactory";

  /**
   * Connecting during init makes bad settings fail at startup. The listener is registered only
   * after a successful connect.
   */
  public void init(ProxyletConfig cnf) throws ProxyletException {
    this.cnf = cnf;
    ctx = cnf.getProxyletContext();

    //Load config.
    this.loadConfig(cnf, "ldap.ldapUrl");
    this.loadConfig(cnf, "ldap.ldapRootDn");
    this.loadConfig(cnf, "ldap.ldapRootPass");
    this.loadConfig(cnf,CNF_MAXRETRIES);
    this.loadConfig(cnf,CNF_MAXDELAY);
    this.loadConfig(cnf,CNF_MAPPING_DN);
    this.loadConfig(cnf, CNF_MAPPING_CLASS);
    this.loadConfig(cnf, CNF_IP_KEY);
    this.loadConfig(cnf, CNF_MSISDN_KEY);

    try {
      //Connect to ldap server right now.
      connect();
    } catch (NamingException ne) {
      ctx.warn("LdapClidResolver: got naming exception", ne);
      throw new ProxyletException("Can not init LdapClidResolver",ne);
    }
    cnf.registerProxyletConfigListener(this);
  }
  
  /**
   * Names loadConfig does not know are ignored. The connection is dropped and rebuilt on every
   * event, whichever keys changed.
   */
  public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
    String[] keys = event.getChangedParameters();
    ProxyletConfig cnf = event.getProxyletConfig();

    for (int i=0; i<keys.length; i++) {
      this.loadConfig(cnf, keys[i]);
    }

    //Reconnect to ldap server with the new data.
    disconnect();
    try {
      connect();
    } catch (NamingException ne) {
      throw new ProxyletException("Unexpected error while handling LdapClidResolver config change event",ne);
    }
  }

  public boolean mayBlock() {
    return true;
  }

  @Override
  public void finalize() throws Throwable {
    disconnect();
    super.finalize();
  }
  public void destroy() {
    ctx.log("LdapClidResolver: clid resolver destroyed");
    if (cnf != null) {
      cnf.deregisterProxyletConfigListener(this);
    }
    disconnect();
  }

  /**
   * Resolves the clid of the client sending these headers.
   * @param hh the request headers.
   * @return the resolved clid, null if failed.
   */
  public String resolve(HttpHeaders hh) throws IOException{
    // Up to maxRetries + 1 lookups, each failed one followed by a sleep of delayMs. For example,
    // maxRetries 2 and delayMs 500 give 3 lookups and about 1.5 s of sleeping before null.
    String clip = hh.getSession().getRemoteAddr();
    int retries=0;
    do {
      //Do resolve.
      String clId=null;
      String sku = null;

      clId= doGetClid(clip);

      //If clId resolved, return it.
      if ( clId !=null ) {
        // The stored value may carry a sku after "//". For example, "123//abc" gives clid "123"
        // and sku "abc"; without "//" the sku is null.
        int slashIdx = clId.indexOf("//");

        if ( slashIdx != -1) {
          sku = clId.substring(slashIdx+2);
          clId = clId.substring(0,slashIdx);
        }
        return ClidResolverProxylet.getResolved(clId,sku);
      }

      //MSISDN not resolved, wait a bit before retrying.
      try {
        // An interrupt is swallowed and the retries go on.
        Thread.sleep(this.delayMs);
      } catch (InterruptedException ie) {}
    } while (retries++ < this.maxRetries);

    //Still not resolved after the maximum number of retries.
    return null;
  }

  /**
   * Names are compared exactly, case included. Root DN and password default to null, which leaves
   * them out of the connection.
   */
  private void loadConfig(ProxyletConfig cnf, String name) throws ProxyletException {
    if (name.equals("ldap.ldapUrl")) {
      this.ldapUrl = cnf.getStringParameter(name);
    } else if (name.equals("ldap.ldapRootDn")) {
      this.ldapAdminDN = cnf.getStringParameter(name, null);
    } else if (name.equals("ldap.ldapRootPass")) {
      this.ldapAdminPass = cnf.getStringParameter(name, null);
    } else  if (name.equals(CNF_MAXRETRIES)) {
      this.maxRetries = cnf.getIntParameter(name);
    } else if (name.equals(CNF_MAXDELAY)) {
      this.delayMs = cnf.getIntParameter(name);
    } else if (name.equals(CNF_MAPPING_DN)) {
      this.mappingDN=cnf.getStringParameter(name);
    } else if (name.equals(CNF_MAPPING_CLASS)) {
      this.mappingClass=cnf.getStringParameter(name);
    } else if (name.equals(CNF_IP_KEY)) {
      this.ipKey=cnf.getStringParameter(name);
    } else if (name.equals(CNF_MSISDN_KEY)) {
      this.msisdnKey = cnf.getStringParameter(name);
    }
  }

  /**
   * connect() makes the connection lazily. The entry is read directly by its DN, and only the
   * first value of the attribute is returned. A missing entry or attribute gives null.
   */
  private String doGetClid(String clip) throws IOException {
    //Check for user.
    String dn = makeDN( clip);

    try {
      //Connection, kept for this lookup even if another thread disconnects meanwhile.
      DirContext dc;
      synchronized (this) {
        connect();
        dc = dirctx;
      }

      //Search user.
      Attributes attrs = dc.getAttributes(dn);
      if (attrs==null) {
        return null;
      }

      Attribute attr = attrs.get(this.msisdnKey);
      if (attr==null) {
        return null;
      }

      return attr.get().toString();
    } catch (NameNotFoundException nnfe) {
      //Not found, return null.
      return null;
    } catch (CommunicationException ce) {
      //Lost connection, return null clid.
      ctx.warn("LdapClidResolver: Lost ldap server connexion", ce);
      // Dropping the context makes the next lookup reconnect. Other naming errors keep the current
      // context.
      disconnect();
      return null;
    } catch (javax.naming.NamingException nx) {
      //Other naming exception, return null clid.
      ctx.warn("LdapClidResolver: got naming exception", nx);
      return null;
    }
  }


  /**Connect to ldap server, do nothing if already connected.*/
  private synchronized void connect()throws javax.naming.NamingException {
    //Do nothing if we are already connected.
    synchronized(this){
      // A non-null dirctx means connected.
      if (this.dirctx!=null) {
        return;
      }
    }
    Hashtable env = new Hashtable();

    env.put(Context.INITIAL_CONTEXT_FACTORY, INIT_CTX);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");

    env.put(Context.PROVIDER_URL, this.ldapUrl);
    if (this.ldapAdminDN!=null) {
      env.put(Context.SECURITY_PRINCIPAL, this.ldapAdminDN);
    }
    if (this.ldapAdminPass!=null) {
      env.put(Context.SECURITY_CREDENTIALS, this.ldapAdminPass);
    }

    this.dirctx = new InitialDirContext(env);
    this.constraints = new SearchControls();
    // Object scope limits a search to the named entry itself.
    this.constraints.setSearchScope(SearchControls.OBJECT_SCOPE);
  }


  /**Disconnect the ldap context if any.*/
  public synchronized void disconnect() {
    // dirctx is cleared even if close throws, so the next connect always builds a new context.
    try {
      if (this.dirctx!=null) {
        this.dirctx.close();
      }
    } catch (Throwable t) {
      //Ignored on close.
    } finally {
      //Dead context.
      this.dirctx=null;
    }
  }


  private String makeDN(String ip) {
    StringBuffer sb = new StringBuffer();
    sb.append(this.ipKey);
    sb.append("=");
    // The IP is uuencoded before use as the naming value. For example, ipKey "ip" and mappingDN
    // "ou=map" give "ip=<encoded ip>,ou=map".
    sb.append(Coder.uuencode(ip));
    sb.append(",");
    sb.append(this.mappingDN);

    return sb.toString();
  }
}

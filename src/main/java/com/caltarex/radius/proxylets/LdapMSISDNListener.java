/*
 * Mirrors IP-to-MSISDN mappings into an LDAP directory when MSISDNEvent notifications arrive from
 * MSISDNResolverProxylet. The first event reads the proxylet's parameters, opens the directory
 * context and registers for config changes; a later config change re-reads them and reconnects.
 * Status 1 or 3 creates or replaces the entry named after the IP, and status 2 removes it. Each
 * directory call is retried once after reconnecting on a communication failure. The context and
 * settings are fields shared by all events.
 */
package com.caltarex.radius.proxylets;

import alcatel.tess.hometop.gateways.utils.Coder;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.event.ProxyletContextEvent;
import com.caltarex.proxylet.event.ProxyletContextListener;

import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

/**
 * This ProxyletContextListener permits to synchronize the mapping of IP address and MSISDN on a LDAP directory. <br>
 * It should be configured with the following params :
 * 
 * <pre>
 * ldap.ldapUrl=ldap://ldap.example:389/dc=example,dc=com
 * ldap.ldapRootDn=[LDAP Bind DN] 
 * ldap.ldapRootPass=[LDAP Password] 
 * ldapCRes.mappingClass=wirelessSubscriber
 * ldapCRes.mappingDN=
 * ldapCRes.ipKey=cn 
 * ldapCRes.msisdnKey=carLicense
 * </pre>
 * 
 */
public class LdapMSISDNListener implements ProxyletContextListener, ProxyletConfigListener {

	private String ldapUrl;

	private String adminDN;

	private String adminPswd;

	private String mappingClass;

	private String mappingDN;

	private String ipKey;

	private String msisdnKey;

	/**
	 * Set once the first init completes; it stops later events from reconnecting and stops the
	 * config listener from being registered twice.
	 */
	private boolean initialized = false;

	private DirContext ctx;

	private SearchControls constraints;

	private static final String INIT_CTX = "com.sun.jndi.ldap.LdapCtxFactory";

	/**
	 * {@inheritDoc} An MSISDNEvent is received : update the LDAP mapping
	 */
	public void contextEvent(ProxyletContextEvent event) {
		// Other context events are ignored; for MSISDN events the source is cast to the resolver
		// proxylet, whose config supplies the LDAP parameters.
		if (!(event instanceof MSISDNEvent)) {
			return;
		}
		MSISDNEvent msisdnEvent = (MSISDNEvent) event;
		ProxyletConfig config = ((MSISDNResolverProxylet) event.getSource()).getProxyletConfig();
		ProxyletContext pctx = event.getProxyletContext();

		pctx.debug("LdapMSISDNListener: handling msisdn event: " + event.toString());

		try {
			// init this listener
			init(config, false);

			// Status 1 falls through to 3, so a start and an update both create or replace the
			// entry.
			switch (msisdnEvent.getAcctStatusType()) {
			case 1:
				// we're connected
			case 3:
				// user is updated : do exactly the same thing
				msisdnConnected(msisdnEvent);
				break;

			case 2:
				// we're disconnected
				msisdnDisconnected(msisdnEvent);
				break;
			default:
				// unknown state : nothing to do
				break;
			}
		}
		catch (Throwable t) {
			// Any failure, including one raised by init, is logged as a warning and not rethrown
			// to the caller.
			pctx.warn("LdapMSISDNListener: got unexpected exception", t);
		}
	}

	/**
	 * {@inheritDoc} This listener is now unused: we destroy the directory context
	 */
	public void contextDestroyed(ProxyletContextEvent evt) {
		ProxyletContext pctx = evt.getProxyletContext();
		pctx.log("LdapMSISDNListener: handling msisdn destroy event: " + evt.toString());
		try {
			if (ctx != null) {
				ctx.close();
			}
		}
		catch (Throwable t) {
			initialized = false;
		}
	}

	public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
		event.getProxyletConfig().getProxyletContext().log("LdapMSISDNListener: handling msisdn destroy event: " + event.toString());
		try {
			init(event.getProxyletConfig(), true);
		}
		catch (Throwable t) {
			// A ProxyletException from init is passed on as it is; anything else is wrapped, with
			// the original as its cause.
			if (t instanceof ProxyletException) {
				throw (ProxyletException) t;
			}
			throw new ProxyletException("Could not handle config change", t);
		}
	}

	private void msisdnConnected(MSISDNEvent event) throws Exception {
		ProxyletConfig config = ((MSISDNResolverProxylet) event.getSource()).getProxyletConfig();
		ProxyletContext pctx = config.getProxyletContext();

		pctx.debug("LdapMSISDNListener: msisdn connected: event=" + event.toString());

		String name = makeDN(event.getIp());

		BasicAttribute objclass = new BasicAttribute("objectclass");
		objclass.add(mappingClass);

		BasicAttributes objattrs = new BasicAttributes();
		objattrs.put(objclass);
		objattrs.put(ipKey, Coder.uuencode(event.getIp()));

		// The mapped value is the clid, followed by // and the APN when one is present: clid 123
		// with APN web gives 123//web, and with no APN it is just 123.
		StringBuffer msisdnValue = new StringBuffer();
		msisdnValue.append(event.getClid());
		if (event.getApn() != null) {
			msisdnValue.append("//");
			msisdnValue.append(event.getApn());
		}

		objattrs.put(msisdnKey, msisdnValue.toString());
		// The outer handler covers both the first attempt and the retry: if an entry already
		// exists under the name, it is destroyed and created again, with no further reconnect.
		try {
			try {
				// create the subcontext in the ldap
				ctx.createSubcontext(name, objattrs);
			}
			catch (CommunicationException cncex) {
				// try reconnecting on errors
				connect();
				ctx.createSubcontext(name, objattrs);
			}
		}
		catch (NameAlreadyBoundException nabex) {
			// remove old entry, and recreate a new one
			ctx.destroySubcontext(name);
			ctx.createSubcontext(name, objattrs);
		}
	}

	private void msisdnDisconnected(MSISDNEvent event) throws Exception {
		ProxyletConfig config = ((MSISDNResolverProxylet) event.getSource()).getProxyletConfig();
		ProxyletContext pctx = config.getProxyletContext();

		pctx.debug("LdapMSISDNListener: msisdn connected: event=" + event.toString());

		// create the name
		String name = makeDN(event.getIp());
		// Same single retry as in msisdnConnected; a NameNotFoundException from either attempt is
		// swallowed, so removing a mapping that is not there does nothing.
		try {
			try {
				// remove this entry
				ctx.destroySubcontext(name);
			}
			catch (CommunicationException cncex) {
				// try reconnecting on errors
				connect();
				ctx.destroySubcontext(name);
			}
		}
		catch (NameNotFoundException nnfex) {
			// no entry to remove
		}
	}

	/**
	 * Names the entry by the encoded IP under mappingDN: with ipKey cn and mappingDN ou=map the
	 * result is cn=, then the uuencoded IP, a comma and ou=map. The same encoding is stored as the
	 * ipKey attribute, so the entry's attribute matches its name.
	 */
	private String makeDN(String ip) {
		StringBuffer buf = new StringBuffer();
		buf.append(ipKey);
		buf.append("=");
		buf.append(Coder.uuencode(ip));
		buf.append(",");
		buf.append(mappingDN);
		return buf.toString();
	}

	// Initialize the connection to the LDAP directory
	private void connect() throws Exception {
		// leave the context, if necessary
		try {
			if (ctx != null) {
				ctx.close();
			}
		}
		catch (Throwable t) {
		}
		// create the new context
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, INIT_CTX);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.PROVIDER_URL, ldapUrl);
		// Principal and credentials are added only when configured, so both parameters can be left
		// out.
		if (adminDN != null) {
			env.put(Context.SECURITY_PRINCIPAL, adminDN);
		}
		if (adminPswd != null) {
			env.put(Context.SECURITY_CREDENTIALS, adminPswd);
		}
		ctx = new InitialDirContext(env);
		constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
	}

	/**
	 * Synchronized so that concurrent events run setup one at a time. An unforced call returns at
	 * once when already initialized; a forced one re-reads every parameter and reconnects. If
	 * connect throws, initialized stays false and the next event starts setup again.
	 */
	private synchronized void init(ProxyletConfig config, boolean force) throws Exception {
		if (initialized && !force) {
			return;
		}
		ldapUrl = config.getStringParameter("ldap.ldapUrl");
		adminDN = config.getStringParameter("ldap.ldapRootDn", null);
		adminPswd = config.getStringParameter("ldap.ldapRootPass", null);
		mappingClass = config.getStringParameter("ldapCRes.mappingClass");
		mappingDN = config.getStringParameter("ldapCRes.mappingDN");
		ipKey = config.getStringParameter("ldapCRes.ipKey");
		msisdnKey = config.getStringParameter("ldapCRes.msisdnKey");
		connect();
		if (!initialized) {
			config.registerProxyletConfigListener(this);
			initialized = true;
		}
	}
}

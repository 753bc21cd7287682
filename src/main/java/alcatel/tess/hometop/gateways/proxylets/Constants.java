package alcatel.tess.hometop.gateways.proxylets;

/**
 * This class is a central definition place used by the proxylet.
 */
public class Constants
{
	// Session entries
	/** Used to retrieve the clid state (done, or not). */
	public final static Integer CLID_STATE = new Integer(100);

	/** Used to retrieve the authentication state (ok or not). */
	public final static Integer AUTH_STATE = new Integer(101);

	/** Used to retrieve the current session cookies. */
	public final static Integer COOKIES = new Integer(201);

	// HTTP HEADERS IDS used
	/** The http header User-Agent. */
	public final static String USER_AGENT = "User-Agent";		// If not a standard, add here

	// Configuration properties names
	/** The ldapUrl property. */
	public final static String CNF_LDAP_URL = "ldap.ldapUrl";
	/** The ldapInitCtx property. */
	public final static String CNF_LDAP_INITCTX = "ldap.ldapInitCtx";
	/** The ldapRootDn property. */
	public final static String CNF_LDAP_ROOTDN = "ldap.ldapRootDn";
	/** The ldapRootPass property. */
	public final static String CNF_LDAP_ROOTPSWD = "ldap.ldapRootPass";
}

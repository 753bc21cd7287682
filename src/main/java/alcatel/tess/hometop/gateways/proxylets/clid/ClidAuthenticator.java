package alcatel.tess.hometop.gateways.proxylets.clid;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

import java.io.IOException;

/**
 * Implementations are created by class name, so they need a public no-argument constructor; an
 * exception from authenticate counts as a failed authentication.
 */
public interface ClidAuthenticator
{
	/**
	 * ClidAuthenticator interface init
	 * @param config initialisation info
	 */
	public void init(ProxyletConfig config)
			throws ProxyletException;

	/**
	 * Authenticate a user request
	 * @param clid user identification
	 * @return true if user authenticated
	 */
	public boolean authenticate(String clid)
			throws IOException;

	/**
	 * Return true iff this authenticator will block when authenticating (eg for ldap, db, socket or pipe request).
	 * @return boolean
	 */
	public boolean mayBlock();

	/**
	 * ClidAuthenticator interface destroy
	 */
	public void destroy();
}

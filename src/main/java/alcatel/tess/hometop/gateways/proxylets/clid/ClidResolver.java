package alcatel.tess.hometop.gateways.proxylets.clid;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpHeaders;

import java.io.IOException;

/**
 * A ClidResolver is a set of utilities used by proxylets that need to resolve a clid
 * from an http request or client IP@.
 */
public interface ClidResolver
{
	/**
	 * ClidResolver interface init
	 * @param config initialisation info
	 */
	public void init(ProxyletConfig config)
			throws ProxyletException;

	/**
	 * Returns the mobile subscriber identification (clid) based on the http header
	 * parameters.
	 * 
	 * @param headers the http request headers 
	 * @return The clid, or null if it cannot be resolved
	 */
	public String resolve(HttpHeaders headers)
			throws IOException;

	/**
	 * Return true iff this resolver will block when resolving header(s) (eg for ldap, db, socket or pipe request).
	 * @return boolean
	 */
	public boolean mayBlock();

	/**
	 * ClidResolver interface destroy
	 */
	public void destroy();
}

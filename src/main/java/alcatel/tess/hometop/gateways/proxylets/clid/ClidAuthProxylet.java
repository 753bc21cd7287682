/*
 * Authenticates each session's remote id once, through a ClidAuthenticator class whose name comes
 * from the clidAuth.className parameter, and caches the result in the session under
 * Constants.AUTH_STATE. init loads that class and registers for config changes, and configEvent
 * reloads it when that parameter changes. accept picks its code from the cached state, or returns
 * acceptValue when there is none yet. doRequestHeaders runs the check and either continues or
 * answers 401.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.proxylets.Constants;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpSession;
import com.caltarex.proxylet.http.HttpUtils;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;

/**
 * This proxylet authenticates requests by the client id of their session;
 * requests that fail the authentication get a 401 response.
 */
public class ClidAuthProxylet
		implements StreamedHttpRequestProxylet, ProxyletConfigListener
{
	// Constants for connection initialisation AND accept phase
	private static final String CLID_AUTHENTICATOR = "clidAuth.className";
	/**
	 * These two values are the only ones this class stores under AUTH_STATE, and they are compared
	 * with equals.
	 */
	public static final Integer AUTH_OK = new Integer(1);
	public static final Integer AUTH_NOK = new Integer(-1);

	/**
	 * Returned by accept for sessions not yet authenticated; set to 7 when the authenticator may
	 * block, otherwise 3, on each successful load.
	 */
	private int acceptValue;
	private ClidAuthenticator authenticator;
	private ProxyletConfig config;
	/**
	 * Starts as the class name plus '/'; each load appends the authenticator's class name.
	 */
	private String info = getClass().getName() + '/';

	// Proxylet init & destroy

	public String getProxyletInfo()
	{
		return this.info;
	}

	public void init(ProxyletConfig config)
			throws ProxyletException
	{
		init(config, CLID_AUTHENTICATOR);
		// reload the authenticator when dynamic properties are modified
		config.registerProxyletConfigListener(this);
		// Kept so destroy can deregister this listener.
		this.config = config;
	}

	public void configEvent(ProxyletConfigEvent pce)
			throws ProxyletException
	{
		String[] params = pce.getChangedParameters();
		ProxyletConfig config = pce.getProxyletConfig();
		// Every changed parameter goes through init, which acts only on clidAuth.className,
		// matched ignoring case.
		for (int i = 0; i < params.length; i++)
			init(config, params[i]);
	}

	public int accept(HttpRequestProlog prolog, HttpHeaders headers)
	{
		HttpSession session = prolog.getSession();
		Integer auth = (Integer) session.getAttribute(Constants.AUTH_STATE);
		// No cached state means authentication has not run yet for this session.
		if (auth == null)
		{
			return acceptValue;
		}
		else
		{
			// An authenticated session gets 0; a failed one gets 3.
			return AUTH_OK.equals(auth) ? 0 : 3;
		}
	}

	public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers)
			throws ProxyletException
	{
		HttpSession session = prolog.getSession();
		Integer auth = (Integer) session.getAttribute(Constants.AUTH_STATE);
		if (auth == null)
		{
			// do the authentication
			String clid = session.getRemoteId();
			boolean result;
			try
			{
				// Any exception from the authenticator counts as a failure, so the session is
				// cached as AUTH_NOK.
				result = this.authenticator.authenticate(clid);
			}
			catch (Exception e)
			{
				result = false;
			}
			auth = (result ? AUTH_OK : AUTH_NOK);
			// Cached so later requests on this session skip the authenticator; a stored failure is
			// not retried here.
			session.setAttribute(Constants.AUTH_STATE, auth);

			// continue if authenticated
			if (AUTH_OK.equals(auth))
				return 10000;
		}

		// wrong authentication - end the request processing by sending 401 response
		HttpResponse res = prolog.getResponse();
		// Reached both for a fresh failure and for a session already marked AUTH_NOK. The body is
		// emptied, and the status and reason are set to 401.
		res.getBody().clearContent();
		res.getProlog().setStatus(401);
		res.getProlog().setReason(HttpUtils.getHttpReason(401));

		return 10005;
	}

	public void doRequestBody(HttpBody b, boolean isLast)
			throws ProxyletException
	{
	}

	public void destroy()
	{
		if (this.config != null)
			this.config.deregisterProxyletConfigListener(this);
		this.authenticator.destroy();
	}

	// Initialisation
	private void init(ProxyletConfig config, String name)
			throws ProxyletException
	{
		if (name.equalsIgnoreCase(CLID_AUTHENTICATOR))
		{
			// load authentication class
			Traces.pxlet.logInfo("loading " + getClass() + " properties: " + name + "=" + config.getStringParameter(name, null));
			String clid_auth = config.getStringParameter(CLID_AUTHENTICATOR, null);
			if (clid_auth == null)
				throw new ProxyletException("No ClidAuthenticator Class specified for ClidAuthProxylet");

			ClidAuthenticator auth = null;
			try
			{
				auth = (ClidAuthenticator) Class.forName(clid_auth).newInstance();
			}
			catch (Exception ex)
			{
				throw new ProxyletException("Exception while loading the ClidAuthenticator: " + ex);
			}
			// init auth
			auth.init(config);
			// Assigned only after class loading and init both succeed, so a failing reload keeps
			// the previous authenticator; the one replaced is destroyed.
			if (this.authenticator != null)
				this.authenticator.destroy();
			this.authenticator = auth;

			// For example, an authenticator whose mayBlock returns true makes accept return 7 for
			// new sessions.
			this.acceptValue = (this.authenticator.mayBlock() ? 7 : 3);
			this.info = getClass().getName() + '/';
			this.info += auth.getClass().getName();
		}
	}
}

/*
 * Answers access and accounting requests locally. init reads access.result once to fix the access
 * response code. Each doRequest copies attribute 33 from the request to the response and returns
 * 100, and only access responses get a code set.
 */
package com.caltarex.radius.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.radius.RadiusAttribute;
import com.caltarex.proxylet.radius.RadiusMessage;
import com.caltarex.proxylet.radius.acct.AccountingRequest;
import com.caltarex.proxylet.radius.acct.AccountingRequestProxylet;
import com.caltarex.proxylet.radius.auth.AccessRequest;
import com.caltarex.proxylet.radius.auth.AccessRequestProxylet;
import com.caltarex.proxylet.radius.auth.AccessResponse;

/**
 * 
 * Radius proxylet that answers accounting and access requests itself.
 * 
 */

public class RadiusReverseProxylet implements AccountingRequestProxylet,
		AccessRequestProxylet {

	public static final String ACCESS_RESULT = "access.result";

	public static final String ACCESS_ACCEPT = "accept";

	public static final String ACCESS_REJECT = "reject";

	private ProxyletContext ctx;

	/**
	 * 2 for the accept policy and 3 for reject; set once by init and applied to every access
	 * response.
	 */
	private int code;

	public String getProxyletInfo() {
		return "Radius Reverse proxylet";
	}

	public void init(ProxyletConfig cfg) throws ProxyletException {
		ctx = cfg.getProxyletContext();
		String accessPolicy = cfg.getStringParameter(ACCESS_RESULT,
				ACCESS_ACCEPT);
		// Matching ignores case, so "Reject" gives 3; a missing parameter defaults to accept and
		// gives 2, while any other value makes init throw.
		if (accessPolicy.equalsIgnoreCase(ACCESS_ACCEPT)) {
			code = 2;
		} else if (accessPolicy.equalsIgnoreCase(ACCESS_REJECT)) {
			code = 3;
		} else {
			throw new ProxyletException(
					"Invalid RadiusReverseProxylet Access Result Policy : "
							+ accessPolicy);
		}
		ctx.debug("RadiusReverseProxylet Access Policy : " + accessPolicy);
	}

	public void destroy() {

	}

	public int accept(AccountingRequest req) {
		return 1;
	}

	public int accept(AccessRequest req) {
		return 1;
	}

	public int doRequest(AccountingRequest req) {
		
		handleProxyState(req, req.getResponse());
		
		return 100;
	}

	public int doRequest(AccessRequest req) {
		AccessResponse resp = req.getResponse();
		handleProxyState(req, resp);
		resp.setCode(code);
		return 100;
	}

	/**
	 * Copies the request's attribute 33 into the response as a clone, so the response does not
	 * share the request's object; nothing is added if the request lacks the attribute or the
	 * response already has one.
	 */
	private void handleProxyState(RadiusMessage req, RadiusMessage resp){
		// copy received Proxy-State attribute as is
		RadiusAttribute statectx = req.getRadiusAttribute(33);
		if (statectx == null)
			return;
		if (resp.getRadiusAttribute(33) != null)
			return;
		resp.addRadiusAttribute((RadiusAttribute) statectx.clone());
	}
}

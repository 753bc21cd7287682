/*
 * Accounting proxylet that takes every request and answers it itself: accept always returns 1 and
 * doRequest always returns 100, with no configuration and no change to the request or response.
 */
package com.caltarex.radius.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.radius.acct.AccountingRequest;
import com.caltarex.proxylet.radius.acct.AccountingRequestProxylet;

/**
 * 
 * Radius accounting proxylet that answers accounting requests itself.
 * 
 */

public class RadiusAccountingReverseProxylet implements AccountingRequestProxylet {

	public RadiusAccountingReverseProxylet() {
	}

	public String getProxyletInfo() {
		return "Radius Accounting Reverse proxylet";
	}

	public void init(ProxyletConfig init) {

	}

	public void destroy() {

	}

	public int accept(AccountingRequest req) {
		return 1;
	}

	public int doRequest(AccountingRequest req) {
		return 100;
	}
}

// Stand-in for the engine's RADIUS accounting proxylet interface: the engine cannot be had.
package com.caltarex.proxylet.radius.acct;

import com.caltarex.proxylet.Proxylet;

/**
 * A proxylet of the accounting chain. accept: 1 handles, 2 handles and may block, 3 skips;
 * doRequest: 3 goes on, 100 answers with the request's response.
 */
public interface AccountingRequestProxylet extends Proxylet
{
	int accept(AccountingRequest request);

	int doRequest(AccountingRequest request);
}

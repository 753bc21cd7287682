// Stand-in for the engine's RADIUS access proxylet interface: the engine cannot be had.
package com.caltarex.proxylet.radius.auth;

import com.caltarex.proxylet.Proxylet;

/**
 * A proxylet of the access chain. accept: 1 handles, 2 handles and may block, 3 skips;
 * doRequest: 3 goes on, 100 answers with the request's response.
 */
public interface AccessRequestProxylet extends Proxylet
{
	int accept(AccessRequest request);

	int doRequest(AccessRequest request);
}

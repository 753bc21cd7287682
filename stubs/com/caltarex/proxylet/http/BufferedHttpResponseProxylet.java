// Stand-in for the engine's buffered HTTP response proxylet interface: the engine cannot be had.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletException;

/**
 * A proxylet that gets the whole response, body included, at once. accept: 0 skips, 3 handles;
 * doResponse returns 10001 to go on.
 */
public interface BufferedHttpResponseProxylet extends Proxylet
{
	int accept(HttpResponseProlog prolog, HttpHeaders headers);

	int doResponse(HttpResponse message) throws ProxyletException;
}

// Stand-in for the engine's buffered HTTP request proxylet interface: the engine cannot be had.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletException;

/**
 * A proxylet that gets the whole request, body included, at once. accept: 0 skips, 3 handles;
 * doRequest returns 10001 to go on.
 */
public interface BufferedHttpRequestProxylet extends Proxylet
{
	int accept(HttpRequestProlog prolog, HttpHeaders headers);

	int doRequest(HttpRequest message) throws ProxyletException;
}

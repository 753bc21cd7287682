// Stand-in for the engine's streamed HTTP response proxylet interface: the engine cannot be had.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletException;

/**
 * A proxylet that sees the response headers, then its body chunk by chunk.
 * accept: 0 skips, 3 handles, 7 handles and may block; doResponseHeaders: 10000 goes on,
 * 10005 answers the client with the prepared response.
 */
public interface StreamedHttpResponseProxylet extends Proxylet
{
	int accept(HttpResponseProlog prolog, HttpHeaders headers);

	int doResponseHeaders(HttpResponseProlog prolog, HttpHeaders headers) throws ProxyletException;

	void doResponseBody(HttpBody body, boolean last) throws ProxyletException;
}

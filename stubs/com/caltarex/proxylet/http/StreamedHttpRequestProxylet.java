// Stand-in for the engine's streamed HTTP request proxylet interface: the engine cannot be had.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletException;

/**
 * A proxylet that sees the request headers, then its body chunk by chunk.
 * accept: 0 skips, 3 handles, 7 handles and may block; doRequestHeaders: 10000 goes on,
 * 10005 answers the client with the prepared response.
 */
public interface StreamedHttpRequestProxylet extends Proxylet
{
	int accept(HttpRequestProlog prolog, HttpHeaders headers);

	int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers) throws ProxyletException;

	void doRequestBody(HttpBody body, boolean last) throws ProxyletException;
}

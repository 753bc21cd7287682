// Stand-in for the engine's proxylet interface: the engine cannot be had.
package com.caltarex.proxylet;

/**
 * What every proxylet offers the engine: its life cycle and a descriptive name.
 */
public interface Proxylet
{
	void init(ProxyletConfig config) throws ProxyletException;

	void destroy();

	String getProxyletInfo();
}

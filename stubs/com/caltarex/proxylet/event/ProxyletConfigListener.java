// Stand-in for the engine's config listener interface: the engine cannot be had.
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletException;

/**
 * Told by the engine when parameters of a proxylet's config change at run time.
 */
public interface ProxyletConfigListener
{
	void configEvent(ProxyletConfigEvent event) throws ProxyletException;
}

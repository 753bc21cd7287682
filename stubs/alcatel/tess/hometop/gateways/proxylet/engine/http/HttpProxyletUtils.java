// Stand-in for the engine's HTTP proxylet helpers: the engine cannot be had.
package alcatel.tess.hometop.gateways.proxylet.engine.http;

import com.caltarex.proxylet.ProxyletConfig;

/**
 * Engine helpers for HTTP proxylets.
 */
public class HttpProxyletUtils
{
	/**
	 * True for the config of a proxylet placed in the response chain.
	 */
	public static boolean isResponseProxylet(ProxyletConfig c)
	{
		return c.isResponseSide();
	}
}

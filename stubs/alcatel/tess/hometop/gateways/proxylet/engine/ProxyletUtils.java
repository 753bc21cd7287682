// Stand-in for the engine's proxylet helpers: the engine cannot be had.
package alcatel.tess.hometop.gateways.proxylet.engine;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.ProxyletConfig;

/**
 * Engine helpers for proxylets.
 */
public class ProxyletUtils
{
	/**
	 * The proxylet's parameters as a platform Config.
	 */
	public static Config getConfig(ProxyletConfig c)
	{
		return new Config("proxylet", c.getParameters());
	}
}

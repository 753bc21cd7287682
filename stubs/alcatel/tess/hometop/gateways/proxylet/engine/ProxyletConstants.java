// Stand-in for the engine's constants: the engine cannot be had.
package alcatel.tess.hometop.gateways.proxylet.engine;

/**
 * Engine-wide switches, set from the deployment file.
 */
public class ProxyletConstants
{
	/**
	 * True: the clid may come from the clid header of an HTTP agent (deployment setting
	 * {@code engine.byPassSwitch}).
	 */
	public static boolean byPassSwitch;
}

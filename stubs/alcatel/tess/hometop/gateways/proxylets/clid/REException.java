// Stand-in for sun.misc.REException, which JDK 17 lacks.
package alcatel.tess.hometop.gateways.proxylets.clid;

/**
 * A pattern that a {@link RegexpPool} refuses.
 */
public class REException extends Exception
{
	public REException(String msg)
	{
		super(msg);
	}
}

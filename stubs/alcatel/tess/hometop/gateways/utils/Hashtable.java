// Stand-in for the platform's Hashtable: the platform cannot be had.
package alcatel.tess.hometop.gateways.utils;

/**
 * A serializable, synchronized map from object to object; {@code elements()} lists the values.
 */
public class Hashtable extends java.util.Hashtable<Object, Object>
{
	private static final long serialVersionUID = 1L;
}

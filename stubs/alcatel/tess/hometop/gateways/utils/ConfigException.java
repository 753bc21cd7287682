// Stand-in for the platform's configuration exception: the real one is part of the engine, which cannot be had.
package alcatel.tess.hometop.gateways.utils;

/**
 * A configuration that cannot be applied.
 */
public class ConfigException extends Exception
{
	public ConfigException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}

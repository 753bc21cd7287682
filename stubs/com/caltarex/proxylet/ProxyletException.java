// Stand-in for the engine's proxylet exception: the engine cannot be had.
package com.caltarex.proxylet;

/**
 * A failure of a proxylet, reported to the engine.
 */
public class ProxyletException extends Exception
{
	public ProxyletException(String msg)
	{
		super(msg);
	}

	public ProxyletException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}

// Stand-in for the platform's FastCache client: the platform cannot be had.
package com.caltarex.fc;

/**
 * The address of a platform database server.
 */
public class FCAddress
{
	final String host;
	final int port;

	public FCAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public String toString()
	{
		return host + ":" + port;
	}
}

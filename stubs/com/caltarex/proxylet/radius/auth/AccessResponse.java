// Stand-in for the engine's RADIUS access response: the engine cannot be had.
package com.caltarex.proxylet.radius.auth;

import com.caltarex.proxylet.radius.RadiusMessage;

/**
 * The answer to an Access-Request: 2 Access-Accept or 3 Access-Reject.
 */
public class AccessResponse extends RadiusMessage
{
	public AccessResponse()
	{
		super(3);
	}
}

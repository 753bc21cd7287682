// Stand-in for the engine's RADIUS access request: the engine cannot be had.
package com.caltarex.proxylet.radius.auth;

import com.caltarex.proxylet.radius.RadiusMessage;

/**
 * An Access-Request (code 1) and the response that a proxylet of its chain may send.
 */
public class AccessRequest extends RadiusMessage
{
	private final AccessResponse response = new AccessResponse();

	public AccessRequest()
	{
		super(1);
	}

	public AccessResponse getResponse()
	{
		return response;
	}
}

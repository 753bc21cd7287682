// Stand-in for the engine's RADIUS accounting request: the engine cannot be had.
package com.caltarex.proxylet.radius.acct;

import com.caltarex.proxylet.radius.RadiusMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * An Accounting-Request (code 4), with attributes that the proxylets of its chain share and the
 * response that one of them may send.
 */
public class AccountingRequest extends RadiusMessage
{
	private final Map<Object, Object> attributes = new HashMap<Object, Object>();
	private final AccountingResponse response = new AccountingResponse();

	public AccountingRequest()
	{
		super(4);
	}

	public void setAttribute(Object key, Object value)
	{
		attributes.put(key, value);
	}

	public AccountingResponse getResponse()
	{
		return response;
	}
}

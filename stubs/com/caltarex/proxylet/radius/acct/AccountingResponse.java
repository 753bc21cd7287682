// Stand-in for the engine's RADIUS accounting response: the engine cannot be had.
package com.caltarex.proxylet.radius.acct;

import com.caltarex.proxylet.radius.RadiusMessage;

/**
 * The Accounting-Response (code 5) that a proxylet may send back itself.
 */
public class AccountingResponse extends RadiusMessage
{
	public AccountingResponse()
	{
		super(5);
	}
}

// Stand-in for the platform's management messages: the platform cannot be had.
package com.caltarex.mgmt.bos;

/**
 * A management message about an HTTP session, named by its id's high and low 32 bits.
 */
public class CoreMessage
{
	private final long sessionId;

	/**
	 * The first argument is not used (meaning not known).
	 */
	public CoreMessage(Object x, int[] sessionId)
	{
		this.sessionId = ((long) sessionId[0] << 32) | (sessionId[1] & 0xFFFFFFFFL);
	}

	public String toString()
	{
		return "session " + Long.toHexString(sessionId);
	}
}

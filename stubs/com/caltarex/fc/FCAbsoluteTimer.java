// Stand-in for the platform's FastCache client: the platform cannot be had.
package com.caltarex.fc;

/**
 * The expiry of an entry as an absolute time in ms.
 */
public class FCAbsoluteTimer
{
	private final long expiry;

	/**
	 * The flag's meaning is not known; it is not used.
	 */
	public FCAbsoluteTimer(long expiryMillis, boolean flag)
	{
		this.expiry = expiryMillis;
	}

	public long getExpiryTime()
	{
		return expiry;
	}
}

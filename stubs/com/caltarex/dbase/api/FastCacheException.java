// Stand-in for the platform database client: the platform cannot be had.
package com.caltarex.dbase.api;

/**
 * A failed {@link FastCache} request. Codes: -7 no such entry, -2 the platform database can
 * not be reached.
 */
public class FastCacheException extends Exception
{
	private final int code;

	public FastCacheException(int code, String msg)
	{
		super(msg);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}

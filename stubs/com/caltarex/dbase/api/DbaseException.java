// Stand-in for the platform database client: the platform cannot be had.
package com.caltarex.dbase.api;

/**
 * A failed request to the platform database. Statuses: -13 no such entry, -14 the entry
 * exists, -2 not connected or the connection failed, -4 the connection broke during the request.
 */
public class DbaseException extends Exception
{
	private final int status;
	private final String text;

	public DbaseException(int status, String text)
	{
		super("status " + status + ": " + text);
		this.status = status;
		this.text = text;
	}

	public int getStatus()
	{
		return status;
	}

	public String getString()
	{
		return text;
	}
}

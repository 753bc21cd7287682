// Stand-in for the platform's FastCache client: the platform cannot be had.
package com.caltarex.fc;

/**
 * A failed FastCache command: the server could not be reached or refused the command.
 */
public class FCException extends Exception
{
	public FCException(String msg)
	{
		super(msg);
	}

	public FCException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}

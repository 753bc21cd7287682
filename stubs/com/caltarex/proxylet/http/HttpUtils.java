// Stand-in for the engine's HTTP helpers: the engine cannot be had.
package com.caltarex.proxylet.http;

/**
 * HTTP helpers: the reason phrase of a status code.
 */
public class HttpUtils
{
	private static final int[] CODES = { 100, 101, 200, 201, 202, 203, 204, 205, 206, 300, 301, 302, 303, 304, 305,
			307, 400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 500,
			501, 502, 503, 504, 505 };
	private static final String[] REASONS = { "Continue", "Switching Protocols", "OK", "Created", "Accepted",
			"Non-Authoritative Information", "No Content", "Reset Content", "Partial Content", "Multiple Choices",
			"Moved Permanently", "Found", "See Other", "Not Modified", "Use Proxy", "Temporary Redirect",
			"Bad Request", "Unauthorized", "Payment Required", "Forbidden", "Not Found", "Method Not Allowed",
			"Not Acceptable", "Proxy Authentication Required", "Request Timeout", "Conflict", "Gone",
			"Length Required", "Precondition Failed", "Request Entity Too Large", "Request-URI Too Long",
			"Unsupported Media Type", "Requested Range Not Satisfiable", "Expectation Failed",
			"Internal Server Error", "Not Implemented", "Bad Gateway", "Service Unavailable", "Gateway Timeout",
			"HTTP Version Not Supported" };

	public static String getHttpReason(int status)
	{
		for (int i = 0; i < CODES.length; i++)
			if (CODES[i] == status)
				return REASONS[i];
		return "Unknown";
	}
}

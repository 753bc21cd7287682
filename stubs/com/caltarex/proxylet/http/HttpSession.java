// Stand-in for the engine's HTTP session interface: the engine cannot be had.
package com.caltarex.proxylet.http;

/**
 * The session of one client: its address, its subscriber id (clid) and attributes.
 */
public interface HttpSession
{
	Object getAttribute(Object key);

	void setAttribute(Object key, Object value);

	String getRemoteId();

	void setRemoteId(String clid);

	String getRemoteAddr();

	String getRemoteHost();

	long getId();

	long getCreationTime();

	long getLastAccessedTime();

	void destroy();
}

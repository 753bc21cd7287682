// Stand-in for the engine's HTTP session object: the engine cannot be had.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.http.HttpSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine's session of one client address.
 */
public class HttpSessionFacade implements HttpSession
{
	private static final AtomicLong ids = new AtomicLong();

	private final long id = ids.incrementAndGet();
	private final long creationTime = System.currentTimeMillis();
	private final Map<Object, Object> attributes = new ConcurrentHashMap<Object, Object>();
	private final ProxyletContext context;
	private final String remoteHost;
	private volatile String remoteAddr;
	private volatile String remoteId;
	private volatile long lastAccessedTime = creationTime;
	private volatile boolean destroyed;

	public HttpSessionFacade(String remoteAddr, String remoteHost, ProxyletContext context)
	{
		this.remoteAddr = remoteAddr;
		this.remoteHost = remoteHost;
		this.context = context;
	}

	/**
	 * Seconds that the session's records in the platform database live without a keep-alive.
	 */
	public static int getDbMaxAge()
	{
		return 1800;
	}

	public Object getAttribute(Object key)
	{
		return key == null ? null : attributes.get(key);
	}

	/**
	 * @param modify true when the caller is about to change the value
	 */
	public Object getAttribute(Object key, boolean modify)
	{
		return getAttribute(key);
	}

	/**
	 * A null value removes the attribute.
	 */
	public void setAttribute(Object key, Object value)
	{
		if (value == null)
			attributes.remove(key);
		else
			attributes.put(key, value);
	}

	public String getRemoteId()
	{
		return remoteId;
	}

	public void setRemoteId(String clid)
	{
		remoteId = clid;
	}

	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	public void setRemoteAddr(String ip)
	{
		remoteAddr = ip;
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}

	public long getId()
	{
		return id;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public long getLastAccessedTime()
	{
		return lastAccessedTime;
	}

	/**
	 * Engine: a request of this session arrives.
	 */
	public void access()
	{
		lastAccessedTime = System.currentTimeMillis();
	}

	public ProxyletContext getProxyletContext()
	{
		return context;
	}

	/**
	 * Invalidates the session: the engine ends it once the current exchange is done.
	 */
	public void destroy()
	{
		destroyed = true;
	}

	public boolean isDestroyed()
	{
		return destroyed;
	}
}

/*
 * Gives new HTTP sessions the traced clid of their client as remote id, and sets that clid as the
 * TracerManager context. The clid is looked up in an in-memory map from IP to clid. A daemon
 * thread fills that map from table 41 events that UserTraceProxyletContextListener causes: creates
 * and updates add an entry, removals delete it. The map is a ConcurrentHashMap because the
 * listener thread writes it while request threads read it in sessionCreated.
 */
package cn.com.norverio.wapgw.pxlets.radius;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.proxylet.http.HttpSession;
import com.caltarex.proxylet.http.event.HttpSessionEvent;
import com.caltarex.proxylet.http.event.HttpSessionListener;

import java.util.concurrent.ConcurrentHashMap;

public class UserTraceSessionListener extends Thread
	implements com.caltarex.proxylet.http.event.HttpSessionListener {
	
	public static final int TABLE_USER_TRACE = 41;

	/**
	 * knownRemoteIds is assigned by its initializer before this body runs, so the map exists
	 * before run() starts using it. As a daemon, the thread does not keep the JVM alive.
	 */
	public UserTraceSessionListener() {
		super.setDaemon(true);
		super.start();
	}

	public void sessionCreated(HttpSessionEvent event) {

		HttpSession session = event.getSession();
		
		if (null == session)
			return;
		// the session already has a remote id
		if (null != session.getRemoteId())
			return;

		// look up the traced clid by the client's address, then by its host
		String remoteAddr = session.getRemoteAddr();
		String remoteHost = session.getRemoteHost();
		String remoteId = null;
		if (null != remoteAddr) {
			remoteId = (String) knownRemoteIds.get(remoteAddr);
		}
		// The host is tried only when the address is null or has no entry.
		if (null == remoteId && null != remoteHost) {
			remoteId = (String) knownRemoteIds.get(remoteHost);
		}
		if (null != remoteId) {
			session.setRemoteId(remoteId);
			TracerManager.setContext(remoteId);
		}
	}

	public void sessionDestroyed(HttpSessionEvent event) {
	}

	public void run() {
		Thread.currentThread().setName("UserTraceSessionListener");
		Tracer tracer = TracerManager.getThreadTracer();

		FastCache cache = null;

		// If this first connection fails, the loop below makes the cache again before it listens.
		try {
			cache = new FastCache();
		} catch (Exception ignored) {
		}

		do {
			try {
				if (cache == null)
					cache = new FastCache();
				// Interest is registered for table TABLE_USER_TRACE only, with criteria value 39
				// passed as is.
				cache.setListenCriteria(TABLE_USER_TRACE, 39, null);
				cache.activateListener();
				do {
					FastCache.Entry entry = cache.getEvent();
					String key = new String(entry.getKey());
					String clid = null;
					// Events 1 and 2 put the IP into the map, overwriting any older clid for it.
					// Event 4 removes it, and other event codes are ignored.
					switch (entry.getEvent()) {
					case 1:
					case 2:
						// The bytes are decoded with the default charset, matching how the context
						// listener encoded them.
						clid = new String(entry.getValue());
						knownRemoteIds.put(key, clid);
						if(tracer.isEnabled(5)) tracer.logNotice("Added traced user. ip = " + key + ", clid = " + clid);
						break;
					
					case 4:
						clid = (String) knownRemoteIds.remove(key);
						if(tracer.isEnabled(5)) tracer.logNotice("Removed traced user. ip = " + key + ", clid = " + clid);
						break;
					}
				} while (true);
			} catch (Throwable e) {
				tracer.logWarn("Unexpected Exception.", e);
				// After any failure the connection is dropped. After a 2 s pause the cache is made if
				// missing and the listen criteria are set and activated again, so the loop never ends.
				if (cache != null)
					cache.disconnect();
			}
			try {
				sleep(2000L);
			} catch (Exception ignored) {
			}
		} while (true);
	}

	private ConcurrentHashMap knownRemoteIds = new ConcurrentHashMap();
}

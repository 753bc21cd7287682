/*
 * Keeps FastCache table 41 (UserTraceSessionListener.TABLE_USER_TRACE) in step with RADIUS
 * accounting for users whose clid the TracerManager traces. Each MSISDN event is filtered on its
 * clid, then dispatched on its accounting status type. Logins and login updates create an entry
 * keyed by the user's IP with the clid as value, and logoffs remove the entry for that IP. Both
 * writes go through the one shared fc instance and complete asynchronously, so their outcome only
 * reaches the log through the command listeners. UserTraceSessionListener listens to the same
 * table to learn which IPs are traced.
 */
package cn.com.norverio.wapgw.pxlets.radius;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.fc.FCAbsoluteTimer;
import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FastCache;
import com.caltarex.fc.FastCacheFactory;
import com.caltarex.fc.cmd.CreateCommand;
import com.caltarex.fc.cmd.RemoveCommand;
import com.caltarex.fc.event.FCCommandListener;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.event.ProxyletContextEvent;
import com.caltarex.proxylet.event.ProxyletContextListener;
import com.caltarex.radius.proxylets.MSISDNEvent;
import com.caltarex.radius.proxylets.MSISDNResolverProxylet;

/**
 * Listens to MSISDN events and writes into the FastCache DBase table 41
 * the clid of every traced connected user, keyed by the user's IP.
 */
public class UserTraceProxyletContextListener
	implements com.caltarex.proxylet.event.ProxyletContextListener {

	public UserTraceProxyletContextListener() {
	}

	public void contextEvent(ProxyletContextEvent event) {

		if (!(event instanceof MSISDNEvent))
			return;
		MSISDNEvent msisdnEvent = (MSISDNEvent) event;
		ProxyletContext context = event.getProxyletContext();
		if (context.isDebugEnabled())
			context.debug("UserTraceContextListener - handling msisdn event: " + event.toString());
		
		try{
			
			//获取clid信息
			String clid = msisdnEvent.getClid();
			
			// A null clid always stops here or in the next check. An empty clid passes only when
			// TracerManager allows null MSISDNs, and even then it must pass the enabled-context
			// check.
			if (!isMsisdnsNullable() && (null == clid || "".equals(clid))) return;
			
			//再判断是否存在TracerManager中
			if (null == clid || !isEnabledClid(clid)){
				return;
			}
			
			// Only status types 1, 2 and 3 act on the cache. Any other value falls to default and
			// leaves the table unchanged.
			switch (msisdnEvent.getAcctStatusType()) {
			case 1: // login
			case 3: // login update
				//获取有效期
				int maxAge = MSISDNResolverProxylet.getDbaseSerializer().getMaxAge();
				
				// maxAge comes from the RADIUS resolver's DBase serializer, so these trace entries
				// lapse on the same schedule as that serializer's data.
				msisdnConnected(msisdnEvent.getIp(), clid, maxAge);
				
				break;
			case 2: // logoff
				msisdnDisconnected(msisdnEvent.getIp(), clid);
				break;
			default:
				break;
			}
			
		} catch (Throwable ex) {
			// never forget to never kill proxylets ! never throw any
			// exception.
			context.warn("UserTraceContextListener - got unexpected exception", ex);
		}
	}

	public void contextDestroyed(ProxyletContextEvent event) {
	}

	/**
	 * Fetched once when the listener is built from the factory named "FastCache", and shared by
	 * both the create and the remove paths.
	 */
	private FastCache fc = FastCacheFactory.getInstance("FastCache").getDefaultFastCache();

	private void msisdnConnected(String ip, String clid, int maxAge) {
		if (Traces.pxlet.isEnabled(5))
			Traces.pxlet.logNotice("UserTraceContextListener - Saving user trace data into FCDB. " +
						"ip = "+ip+", clid = "+clid);
		
		// The expiry is absolute: now plus maxAge. maxAge is in seconds, so 3600 gives an entry
		// that lapses one hour after this login.
		FCAbsoluteTimer timer = new FCAbsoluteTimer(System.currentTimeMillis() + maxAge * 1000L, true);
		
		// The key is the IP and the value is the clid, both encoded with the platform default
		// charset; the session listener decodes them the same way. The true argument and the null
		// listener are passed to CreateCommand as they are.
		FCCommand cmd = new CreateCommand(UserTraceSessionListener.TABLE_USER_TRACE, ip.getBytes(), clid.getBytes(), timer, true, null);
		fc.execute(cmd, new FCCommandListener(){
			// The command key is the IP bytes, so the value logged under "key" is the user's IP.
			public void commandCompleted(FastCache cache, FCCommand command) {
				String msisdn = new String(command.getKey());
				if (Traces.pxlet.isEnabled(5))
					Traces.pxlet.logNotice("UserTraceContextListener - Saved user trace data into FCDB. " +
								"key = "+msisdn);
			}
			public void commandFailed(FastCache cache, FCCommand command, FCException exception) {
				String msisdn = new String(command.getKey());
				Traces.pxlet.logWarn("UserTraceContextListener - Failed to save user trace data to FCDB. " +
							"key = "+msisdn, exception);
			}
		});
	}
	
	/**
	 * The entry is removed by IP alone, so any clid stored for that IP goes; the clid argument is
	 * used only in the log line.
	 */
	private void msisdnDisconnected(String ip, String clid) {
		if (Traces.pxlet.isEnabled(5))
			Traces.pxlet.logNotice("UserTraceContextListener - Removing user trace data into FCDB. " +
						"ip = "+ip+", clid = "+clid);
		FCCommand cmd = new RemoveCommand(UserTraceSessionListener.TABLE_USER_TRACE, ip.getBytes(), null);
		fc.execute(cmd, new FCCommandListener(){
			public void commandCompleted(FastCache cache, FCCommand command) {
				String msisdn = new String(command.getKey());
				if (Traces.pxlet.isEnabled(5))
					Traces.pxlet.logNotice("UserTraceContextListener - Removed user trace data from FCDB. " +
								"key = "+msisdn);
			}
			public void commandFailed(FastCache cache, FCCommand command, FCException exception) {
				String msisdn = new String(command.getKey());
				Traces.pxlet.logWarn("UserTraceContextListener - Failed to remove user trace data from FCDB. " +
							"key = "+msisdn, exception);
			}
		});
	
	}
	
	/**
	 *判断Clid是否存在于UserTracer中
	 * 
	 */
	private boolean isEnabledClid(String clid){
		// A false result makes contextEvent drop the event, so only contexts that TracerManager
		// has enabled reach the cache.
		return TracerManager.isContextEnabled(clid);
	}
	
	/**
	 *是否未知终端设备（取决于配置）
	 */
	private boolean isMsisdnsNullable(){
		return TracerManager.isMsisdnsNullable();
	}

}

/*
 * Maps the request's remote IP address to a clid by reading the RADIUS plugin table
 * (DB_RADIUS_PLUGIN_ID) in FastCache, keyed by that address. init must run first: it picks the
 * cache, reads maxWait and the session switch, and registers for config changes. configEvent later
 * refreshes those two settings, and destroy deregisters. resolve retries the read with growing
 * delays, parses the UTF fields, and hands them to ClidResolverProxylet.getResolved.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.utils.Charset;

import com.caltarex.fc.FCAddress;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FastCache;
import com.caltarex.fc.FastCacheFactory;
import com.caltarex.fc.cmd.GetCommand;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpHeaders;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;

/** A FastCache.Dbase based Clid resolver.
 * Entries are read from the RADIUS plugin table, keyed by the client ip address.
 * The value holds UTF encoded fields: clid, apn, nasid, nasIp, ratType,
 * the session id when one is stored or a serving node follows, and the serving node
 * ("NULL" stands for no value).
 * Values not in that format are taken as a plain clid.
 */
public class DbaseClidResolver implements ClidResolver,ProxyletConfigListener {

	public static final int DB_RADIUS_PLUGIN_ID = 40;
	public static final String CNF_DBASE_ADDR = "DCRes.dbAddr";
	public static final String CNF_DBASE_PORT = "DCRes.dbPort";
	public static final String CNF_MAX_WAIT = "DCRes.dbMaxWait";
	private static final String RESOLVER_SESSION_SWITCH="msisdnResolver.sessionSwitch";
	private static final String NULL = "NULL";
	
	// in ms
	public static final int[] RETRY_ARRAY = new int[]{ 200, 400, 600, 1000, 1600, 2600, 4200 };

	private ProxyletContext ctx;
	private ProxyletConfig cnf;
	private FastCache fc;
	private long maxWait;
	private boolean recordSessionSwitch=false;
	
	public void init(ProxyletConfig cnx) throws ProxyletException {
		cnf = cnx;
		ctx = cnx.getProxyletContext();
		FastCacheFactory factory = FastCacheFactory.getInstance("FastCache");
		// With no address parameter the default cache is used; otherwise the port parameter has no
		// default and must be configured.
		String host = cnx.getStringParameter(CNF_DBASE_ADDR, null);
		if (host == null) {
			ctx.debug("DbaseClidResolver: connecting to default fastcache");
			fc = factory.getDefaultFastCache();
		} else {
			int port = cnx.getIntParameter(CNF_DBASE_PORT);
			ctx.debug("DbaseClidResolver: connecting to fastcache on host " + host + ":" + port);
			FCAddress address = new FCAddress(host, port);
			fc = factory.newFastCache(address);
			if (fc == null)
				throw new ProxyletException("Can not connect to fast cache on host " + address);
		}
		// The setting is in seconds; the default 5 gives 5000 ms.
		maxWait = cnx.getIntParameter(CNF_MAX_WAIT, 5) * 1000;
		recordSessionSwitch=cnx.getBooleanParameter(RESOLVER_SESSION_SWITCH,false);
		cnx.registerProxyletConfigListener(this);
	}

	/**
	 * Only the two named parameters are handled, matched case-insensitively; other changes are
	 * ignored.
	 */
	public void configEvent(ProxyletConfigEvent event) {
		String[] names = event.getChangedParameters();
		ProxyletConfig cnf = event.getProxyletConfig();
		for (int i = 0; i < names.length; i++) {				
			if (names[i].equalsIgnoreCase(CNF_MAX_WAIT)) {
				this.maxWait = cnf.getIntParameter(CNF_MAX_WAIT, 5) * 1000;
			}
			else if (RESOLVER_SESSION_SWITCH.equalsIgnoreCase(names[i])) {
				recordSessionSwitch=cnf.getBooleanParameter(RESOLVER_SESSION_SWITCH,false);
			}
		}
	}

	public boolean mayBlock() {
		return true;
	}

	public void destroy() {
		// The null check covers destroy being called without a prior init.
		if (cnf != null)
			cnf.deregisterProxyletConfigListener(this);
	}

	public String resolve(HttpHeaders headers) throws IOException {
		String clid = null;
		byte[] value = null;
		String apn = null;
		String nasId = null;
		String nasIp = null;
		String ratType = null;
		String servingNode = null; //MME/SGSN
		
		String ip = headers.getSession().getRemoteAddr();
		
		
		if (ip == null) {
			if (ctx.isLogEnabled())
				ctx.log("DbaseClidResolver: could not resolved null remote address");
			return null;
		}
		// Normalizes the address text so the key matches how it is stored; IPv4 strings pass
		// through unchanged.
		ip=convertStdIPV6Address(ip);
		
		byte[] ipAddr = Charset.makeBytes(ip);
		// A local copy holds the remaining budget for this call; a config change takes effect on
		// the next call.
		long maxWait = this.maxWait;
		long prevTime = System.currentTimeMillis();
		try {
			GetCommand cmd = new GetCommand(DB_RADIUS_PLUGIN_ID, ipAddr, 1, null);
			boolean result;
			int retryTime = 0;
			// retry with growing delays until the command succeeds or maxWait has elapsed
			while (!(result = fc.execute(cmd))) {
				// A zero or negative maxWait allows a single attempt.
				if (maxWait <= 0L)
					break;
					
				try {
					int delayIndex = retryTime;
					if(delayIndex>6)
						delayIndex=6;
					Thread.sleep(RETRY_ARRAY[delayIndex]);
					retryTime++;
				} catch (InterruptedException e) {
				}				
				long now = System.currentTimeMillis();
				long diff = now - prevTime;
				maxWait = this.maxWait - diff;
				if (maxWait <= 0L)
					break;
				ctx.debug("retryTime="+retryTime);
			}
			// A failed execute or an FCException leaves value null, and the method then returns
			// null.
			if (result)
				value = cmd.getValue();
		} catch (FCException e) {
			ctx.debug("DbaseClidResolver: got exception while resolving clid for ip addr " + ip, e);
		}
		if (value == null)
			return null;
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(value));
		try {
			// If even the first readUTF fails, the outer catch treats the whole value as a plain
			// clid. If a later field is missing, the inner catch keeps the fields read so far and
			// leaves the rest null.
			clid = is.readUTF();
			try {
				apn = is.readUTF();
				if (NULL.equals(apn))
					apn = null;
			
				nasId = is.readUTF();
				if (NULL.equals(nasId))
					nasId = null;
					
				nasIp = is.readUTF();
				if (NULL.equals(nasIp))
					nasIp = null;
				
				ratType = is.readUTF();
				if (NULL.equals(ratType))
					ratType = null;	
					
				// the session id slot (or its "NULL") comes before the serving node
				is.readUTF();
				
				servingNode = is.readUTF();
				if (NULL.equals(servingNode))
					servingNode = null;	
			} catch (IOException e) {
				if (ctx.isDebugEnabled())
					ctx.debug("DbaseClidResolver: missing apn");
			}
		} catch (IOException e) {
			if (ctx.isDebugEnabled())
				ctx.debug("DbaseClidResolver: got io exception while resolving clid (probably Old Clid format) for ip addr " + ip);
			// Fallback for values not in the UTF layout: the whole array is decoded as the clid.
			clid = Charset.makeString(value, 0, value.length);
		}
		if (ctx.isDebugEnabled()) {
			ctx.debug("DbaseClidResolver: clid=" + clid + " apn=" + apn + " nasid=" + nasId + " nasIp=" + nasIp + " for ip addr " + ip);
			ctx.debug("DbaseClidResolver: clid=" + clid + " apn=" + apn + " nasid=" + nasId + " ratType=" + ratType + " for ip addr " + ip);
		}
		return ClidResolverProxylet.getResolved(clid, apn, nasId, nasIp, ratType,servingNode);
	}
	
	
	
	/**
	 * Parses the literal with InetAddress.getByName and returns the canonical text for IPv6 (for
	 * example "::1" becomes "0:0:0:0:0:0:0:1"). IPv4 is returned as given. If parsing fails, the
	 * stack trace is printed and the initial empty string is returned.
	 */
	private String convertStdIPV6Address(String ip){		
		String ipv6Addr="";
		try{
		InetAddress addr = InetAddress.getByName(ip);
		if(addr instanceof Inet6Address){
			ipv6Addr=addr.getHostAddress();
		}else {
			ipv6Addr=ip;
		}
		
		}catch (Exception e){
			e.printStackTrace();
		}		
		return ipv6Addr;
		
	}
	
}

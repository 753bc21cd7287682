package cn.com.norverio.wapgw.pxlets.stat;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;

/**
 * Base of the log proxylets: the names of the headers they log, and the values logged when a
 * request lacks one (parameter {@code defaultValue.<header name>}).
 */
public class LogProxylet implements ProxyletConfigListener {

	/** Response header with the NAT local ip:port of the exchange. */
	public static String HEADERNAME_NATLOCALIP = "X-NAT-LOCAL-IP";
	/** Request header with the subscriber's MDN. */
	public static String HEADERNAME_MDN = "X-ASB-MDN";
	/** Request header with the NAS IP address. */
	public static String HEADERNAME_NASIP = "X-NAS-IP";
	/** Request header with the NAS identifier. */
	public static String HEADERNAME_NASID = "X-ASB-NAS-ID";
	/** Request header with the bearer (RAT) type. */
	public static String HEADERNAME_BAR = "X-ASB-RAT-TYPE";

	protected ProxyletConfig config;

	/**
	 * Keeps the config and listens to its changes.
	 */
	public void init(ProxyletConfig config) throws ProxyletException {
		this.config = config;
		config.registerProxyletConfigListener(this);
	}

	/**
	 * Takes the config with the changed values.
	 */
	public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
		config = event.getProxyletConfig();
	}

	/**
	 * The configured value for a missing header, or null.
	 */
	String getDefaultValue(String headerName) {
		return config.getStringParameter("defaultValue." + headerName, null);
	}
}

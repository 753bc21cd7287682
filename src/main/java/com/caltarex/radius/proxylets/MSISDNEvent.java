/*
 * Carries one subscriber accounting change: IP, client identifier, APN, NAS identifier, RAT type
 * and accounting status type, fixed at construction with getters only. The resolver proxylet
 * serves as both the event source and, through its config, the context, which lets listeners cast
 * getSource back to MSISDNResolverProxylet.
 */
package com.caltarex.radius.proxylets;

import com.caltarex.proxylet.event.ProxyletContextEvent;

public class MSISDNEvent extends ProxyletContextEvent {

	//
	// private members
	//

	private String ip;

	private String clid;

	private String apn;

	private String nasId;

	private String ratType;

	private int acctStatusType;

	//
	// properties
	//

	public String getIp() {
		return ip;
	}

	public String getClid() {
		return clid;
	}

	public String getApn() {
		return apn;
	}

	public String getNasId() {
		return nasId;
	}

	public String getRatType() {
		return ratType;
	}

	public int getAcctStatusType() {
		return acctStatusType;
	}

	//
	// constructor
	//

	public MSISDNEvent(MSISDNResolverProxylet pxlet, String ip, String clid, String apn, String nasId, String ratType, int acctStatusType) {
		// init parent
		super(pxlet, pxlet.getProxyletConfig().getProxyletContext());

		// init private members
		this.ip = ip;
		this.clid = clid;
		this.apn = apn;
		this.nasId = nasId;
		this.ratType = ratType;
		this.acctStatusType = acctStatusType;
	}

	//
	// debug
	//

	@Override
	public String toString() {
		// Null fields print as the text null, for example "apn=null" when no APN was given.
		StringBuffer buf = new StringBuffer();
		buf.append("[MSISDN event: ip=");
		buf.append(ip);
		buf.append(", clid=");
		buf.append(clid);
		buf.append(", apn=");
		buf.append(apn);
		buf.append(", nasId=");
		buf.append(nasId);
		buf.append(", ratType=");
		buf.append(ratType);
		buf.append(", acctStatusType=");
		buf.append(acctStatusType);
		buf.append("]");
		return buf.toString();
	}
}

/*
 * Reads the subscriber number and the radio access type out of RADIUS messages, using attribute,
 * vendor and type ids held in static fields. init stores the proxylet context, loads the ids
 * through config and registers this object for config events, so that each configEvent reloads
 * them through config. The static getters use whatever ids the last config call set, or the field
 * defaults before any call. Because the fields are static, all instances share the same ids.
 */
package com.caltarex.radius.utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.radius.RadiusAttribute;
import com.caltarex.proxylet.radius.RadiusMessage;
import com.caltarex.proxylet.radius.VendorSpecificAttribute;

public class RadiusVendorUtils implements ProxyletConfigListener {
	protected static final int VENDOR_ID_CT = 20942;
	protected static final int VENDOR_ID_CMCC = 30942;
	/**
	 * Compared with the vendor type of each sub-value, not with a vendor id.
	 */
	protected static final int VENDOR_ID_SERVED_MDN = 100;
	protected static final int VENDOR_ID_RAT_TYPE = 21;

	private ProxyletContext ctx;
	//set the default 31:calling-station-id 
	private static int callingStationId = 31;
	//set the default 30942:rat-type vendor id
	private static int ratVenderId = VENDOR_ID_CMCC;
	private static int ratTypeId = VENDOR_ID_RAT_TYPE;
	public void init(ProxyletConfig pconfig) {
		try {
			ctx = pconfig.getProxyletContext();
			// ctx has to be set before this call because config logs through it.
			config(pconfig);
			pconfig.registerProxyletConfigListener(this);
		} catch (Exception e) {
			ctx.warn("RadiusVendorUtils initializing error.", e);
		}
	}

	public void configEvent(ProxyletConfigEvent evt) throws ProxyletException {
		if (ctx.isDebugEnabled())
			ctx.debug("RadiusVendorUtils reloading config");
		config(evt.getProxyletConfig());
	}

	public void config(ProxyletConfig pconfig) {
		// Each read passes the field's own default as the fallback argument, so a reload puts back
		// 31, 30942 and 21 for any parameter given as that fallback.
		callingStationId = pconfig.getIntParameter("msisdnResolver.callingStationId", 31);
		if(ctx.isDebugEnabled()) {
			ctx.debug("RadiusVendorUtils get callingStationId:"+callingStationId);
		}
		
		ratVenderId = pconfig.getIntParameter("msisdnResolver.ratVenderId", VENDOR_ID_CMCC);
		ratTypeId = pconfig.getIntParameter("msisdnResolver.ratTypeId", VENDOR_ID_RAT_TYPE);
		if(ctx.isDebugEnabled()) {
			ctx.debug("RadiusVendorUtils get ratVenderId:"+ratVenderId);
			ctx.debug("RadiusVendorUtils get ratTypeId:"+ratTypeId);
		}
	}

	/**
	 * Returns the mobile number carried in the message, either from the
	 * calling-station-id attribute or from the configured vendor attribute.
	 * @param message the radius message
	 * @return the mobile number, or null if not found
	 */
	public static String getMsisdn(RadiusMessage message) {
		if (message == null)
			return null;
		String msisdn = null;
		VendorSpecificAttribute vendorSpecificAttribute = null;
		int valueSize = 0;
		// The value 31 selects standard attribute 31, read as text. Any other value is used as a
		// vendor id, whose sub-values are scanned for vendor type 100. For example, with 20942
		// configured, the vendor attribute 20942 is looked up instead.
		if(callingStationId == 31) {
			RadiusAttribute radiusAttribute = message.getRadiusAttribute(31);
			msisdn = radiusAttribute != null ? radiusAttribute.getValueAsText() :null;
		} else {
			vendorSpecificAttribute = message.getVendorSpecificAttribute(callingStationId);
			if (vendorSpecificAttribute != null) {
				valueSize = vendorSpecificAttribute.getValueSize();
				// The first sub-value of type 100 wins. If none matches, or the vendor attribute
				// is absent, null is returned.
				for (int i = 0; i < valueSize; i++) {
					byte[] value = vendorSpecificAttribute.getValue(i);
					if (VendorSpecificAttribute.getVendorType(value) == VENDOR_ID_SERVED_MDN) {
						msisdn = RadiusAttribute.convertValueToText(VendorSpecificAttribute.getVendorValue(value));
						break;
					}
				}
			}
		}
		
		return msisdn;
	}

	public static String getRatType(RadiusMessage message) {
		if (message == null)
			return null;
		String ratType = null;
		// This follows the same scan as getMsisdn, but both the vendor id and the vendor type come
		// from configuration.
		VendorSpecificAttribute vendorSpecificAttribute = message.getVendorSpecificAttribute(ratVenderId);
		if (vendorSpecificAttribute != null) {
			int valueSize = vendorSpecificAttribute.getValueSize();
			for (int i = 0; i < valueSize; i++) {
				byte[] value = vendorSpecificAttribute.getValue(i);
				if (VendorSpecificAttribute.getVendorType(value) == ratTypeId) {
					ratType = RadiusAttribute.convertValueToText(VendorSpecificAttribute.getVendorValue(value));
					break;
				}
			}
		}
		return ratType;
	}
}

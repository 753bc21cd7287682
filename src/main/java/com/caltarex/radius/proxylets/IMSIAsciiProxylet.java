/*
 * Accounting-request proxylet that rewrites attribute 31 in place when its value holds raw digit
 * values rather than ASCII. doRequest returns 3 on every path, whether the attribute is missing,
 * empty, left alone or converted.
 */
package com.caltarex.radius.proxylets;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.radius.RadiusAttribute;
import com.caltarex.proxylet.radius.acct.AccountingRequest;
import com.caltarex.proxylet.radius.acct.AccountingRequestProxylet;

public class IMSIAsciiProxylet implements AccountingRequestProxylet {

	protected static Tracer tracer = Traces.pxlet;

	@Override
	public String getProxyletInfo() {
		return "IMSI ASCII proxylet";
	}

	@Override
	public void init(ProxyletConfig sc) {
		init(sc, false);
	}

	private void init(ProxyletConfig sc, boolean refresh) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public int accept(AccountingRequest request) {
		return 1;
	}

	@Override
	public int doRequest(AccountingRequest accountingRequest) {

		int ret = 3;

		RadiusAttribute attrClid = accountingRequest.getRadiusAttribute(31);
		byte[] clidValue = null;

		if (attrClid != null) {
			clidValue = attrClid.getValue();
		} else {
			if (tracer.isEnabled(7)) {
				tracer.logDebug("no clid attribute");
			}
			return ret;
		}

		if (clidValue == null) {
			if (tracer.isEnabled(7)) {
				tracer.logDebug("empty clid value");
			}
			return ret;
		}

		if (clidValue.length == 0) {
			if (tracer.isEnabled(7)) {
				tracer.logDebug("clid value with 0 length");
			}
			return ret;
		}

		// Only the first byte is tested; Java bytes are signed, so a first byte of 0x80 or above
		// also passes. OR-ing 0x30 maps values 0 to 9 onto the characters '0' to '9', so bytes
		// {1,2,3} become "123".
		if (clidValue[0] < 10) {
			if (tracer.isEnabled(7)) {
				tracer.logDebug("IMSI in binary format -> converting to ascii");
			}

			for (int i = 0; i < clidValue.length; i++) {
				clidValue[i] |= 0x30;
			}

			if (tracer.isEnabled(7)) {
				tracer
						.logDebug("Ascii encoded IMSI "
								+ new String(clidValue));
			}

			// The array was changed in place and is set back on the attribute, so the request
			// carries the ASCII form.
			attrClid.setValue(clidValue, true);
		}

		return ret;
	}
}

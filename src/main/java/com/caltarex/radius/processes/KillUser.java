package com.caltarex.radius.processes;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.mgmt.bos.SysUser;

/**
 * This class permits the administrator to kill a user session programmatically.
 * The users to kill are looked up by their IP address; the client identifier
 * is only used for logging.
 */
public class KillUser {

	/**
	 * Usage: &lt;clid&gt; &lt;ipaddr&gt;
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			throw new IllegalArgumentException("Usage: java " + KillUser.class.getName() + " <clid> <ipaddr>");
		}
		// Any arguments after the first two are ignored.
		killSession(args[0], args[1]);
	}

	/**
	 * 
	 * @param clid
	 *            the user's client identifier
	 * @param ipAddress
	 *            the user's IP address
	 */
	public static void killSession(final String clid, final String ipAddress) throws Exception {
		if (Traces.def.isEnabled(7)) {
			Traces.def.logDebug("KillSession, clid = " + clid + ", ipAddress = " + ipAddress);
		}
		try {
			SysUser[] users = null;
			// Users are looked up only by IP; a null IP throws inside the try, so it is also
			// logged as a warning before being rethrown.
			if (ipAddress != null) {
				users = SysUser.getAllUsersByIp(ipAddress);
			} else {
				throw new IllegalArgumentException("KillUser: invalid null clid/ipAddress parameters");
			}
			if (users != null) {
				if (Traces.def.isEnabled(7)) {
					Traces.def.logDebug("KillSession, users.length = " + users.length);
				}
			} else if (Traces.def.isEnabled(7)) {
				Traces.def.logDebug("KillSession, users is null.");
			}

			// One info line is logged per matching user, so an IP shared by three sessions logs
			// three times.
			for (int i = 0; users != null && i < users.length; i++) {
				log(clid, ipAddress);
				SysUser user = users[i];
				user.getUserInterface().execute(user, 2);
			}
		} catch (Exception ex) {
			// The failure is logged and the same exception is rethrown, so the caller still sees
			// it.
			Traces.def.logWarn("KillUser: Error while killing user [clid=" + clid + ", ip=" + ipAddress + "]");
			throw ex;
		}
	}

	private static void log(String clid, String ipAddress) {
		if (Traces.def.isEnabled(6)) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("killing user ");
			buffer.append("[");
			if (ipAddress != null) {
				buffer.append("ip address=");
				buffer.append(ipAddress);
				if (clid != null) {
					buffer.append(",");
				}
			}
			if (clid != null) {
				buffer.append("clid=");
				buffer.append(clid);
			}
			buffer.append("]");
			Traces.def.logInfo(buffer.toString());
		}
	}

}

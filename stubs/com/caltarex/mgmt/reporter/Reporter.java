// Stand-in for the platform's management bus: the platform cannot be had.
package com.caltarex.mgmt.reporter;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.mgmt.bos.CoreMessage;

/**
 * The management bus that commands engine instances. The stand-in only writes the
 * message to the tracer.
 */
public class Reporter
{
	/**
	 * Asks the target instance ({@code <app>/<instance>/}) to kill a user's session; the
	 * flag and the fourth argument are not used (meaning not known).
	 */
	public static void sendKillUserMessage(String target, int code, boolean flag, Object x, CoreMessage m)
	{
		Traces.def.logNotice("kill user message to " + target + " (code " + code + "): " + m);
	}
}

/*
 * Logs one tab-separated connect record when a session's first request arrives and another when
 * the session is destroyed, with session attributes as the shared state between the calls.
 * sessionCreated stamps the GMT creation time, and accept singles out requests of sessions not yet
 * marked. doRequestHeaders copies User-Agent and the subscriber headers into the session, filling
 * gaps with defaults, then marks the session and logs event 0101. sessionDestroyed later rebuilds
 * the record from the same attributes as event 0111. configure runs from init and sets the agent
 * fields; they are static, so every instance shares them.
 */
package cn.com.norverio.wapgw.pxlets.stat;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.event.HttpSessionEvent;
import com.caltarex.proxylet.http.event.HttpSessionListener;

public class ConnectLogProxylet extends LogProxylet implements HttpSessionListener,
		StreamedHttpRequestProxylet {
	
	/**
	 * Session attribute whose mere presence shows that the first request's headers were recorded;
	 * the stored value is a plain Object and is never read.
	 */
	public static final String ConnectLogProxylet_FirstAccess = "ConnectLogProxylet_FirstAccess";

	/**
	 * Session attribute key for the GMT creation time set in sessionCreated and printed as the stm
	 * field.
	 */
	public static String STM = "X-ASB-SESSION-CREATE-TIME";
	/**
	 * Session attribute key for the User-Agent of the first request; when it is absent no 0111
	 * record is written.
	 */
	public static String UAT = "X-ASB-USER-AGENT";

	/**
	 * agent name:value
	 */
	private static String agt = "";
	/**
	 * Set by configure from application.name and used there only to choose msgName; agt and
	 * msgName are what the records print.
	 */
	private static String agtName = "";
	private static String msg = "";
	private static String msgName = "";

	private static final Tracer tracer = TracerManager.getTracer("connect");

	static {
		tracer.insertHeader(false);
	}

	/**
	 * Implements HttpSessionListener
	 */

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		StringBuffer sb = new StringBuffer();
		Utils.getGMT(sb);
		event.getSession().setAttribute(STM, new String(sb));

	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSessionFacade session = (HttpSessionFacade) event.getSession();
		String record = ConnectLog2String("0111", session);
		// an empty record means no close record for this session
		if (record.length() > 0)
			tracer.log(5, record);
	}

	/**
	 * Implements HttpProxylet
	 */

	@Override
	public void init(ProxyletConfig config) throws ProxyletException {
		super.init(config);
		configure(config);
	}

	@Override
	public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
		// The first request of a session gets 3 and every later one gets 0, because
		// doRequestHeaders sets the marker attribute.
		if (prolog.getSession().getAttribute(ConnectLogProxylet_FirstAccess) == null) {
			return 3;
		}
		return 0;
	}

	@Override
	public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers)
			throws ProxyletException {
		HttpSessionFacade session = (HttpSessionFacade) prolog.getSession();
		session.setAttribute(UAT, headers.getHeader("User-Agent"));
		session.setAttribute(LogProxylet.HEADERNAME_MDN, headers
				.getHeader(LogProxylet.HEADERNAME_MDN));
		session.setAttribute(LogProxylet.HEADERNAME_NASIP, headers
				.getHeader(LogProxylet.HEADERNAME_NASIP));

		String nasip = headers.getHeader(LogProxylet.HEADERNAME_NASIP);
		String nas_id = headers.getHeader(LogProxylet.HEADERNAME_NASID);
		String bar = headers.getHeader(LogProxylet.HEADERNAME_BAR);
		session.setAttribute(LogProxylet.HEADERNAME_BAR, bar);
		session.setAttribute(LogProxylet.HEADERNAME_NASID, nas_id);

		// A missing header falls back to the parent's configured default, replacing the null just
		// stored, so the close record later reads the same value as the 0101 record.
		if (nasip == null) {
			nasip = getDefaultValue(LogProxylet.HEADERNAME_NASIP);
			session.setAttribute(LogProxylet.HEADERNAME_NASIP, nasip);
		}
		if (bar == null) {
			bar = getDefaultValue(LogProxylet.HEADERNAME_BAR);
			session.setAttribute(LogProxylet.HEADERNAME_BAR, bar);
		}
		if (nas_id == null) {
			nas_id = getDefaultValue(LogProxylet.HEADERNAME_NASID);
			session.setAttribute(LogProxylet.HEADERNAME_NASID, nas_id);
		}
		// From here on accept answers 0 for this session, so the header copying and the 0101
		// record happen once per session.
		session.setAttribute(ConnectLogProxylet_FirstAccess, new Object());

		tracer.logNotice(ConnectLog2String("0101", session));
		return 10000;
	}

	@Override
	public void doRequestBody(HttpBody body, boolean lastChunk)
			throws ProxyletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public String getProxyletInfo() {
		return this.getClass().getName();
	}

	/**
	 * Builds key=value fields joined by tabs in a fixed order: evt, apn, lvl=notice, ips, cli,
	 * mdn, sid, tgm (the current GMT time), agt, msg, nas, bar, nas_id, then uat and, only when a
	 * creation time is stored, stm. Null values print as empty text, and agt and msg come from the
	 * static configuration, not from the session.
	 */
	private String ConnectLog2String(String evt, HttpSessionFacade session) {

		String uat = "";
		String address = "";
		String apn = "";
		String msisdn = "";
		String stm = "";
		String nasip = "";
		String bar = "";
		String nas_id = "";

		StringBuffer buffer = new StringBuffer();
		if (session.getAttribute(UAT) != null)
			uat = (String) session.getAttribute(UAT);

		if (null != session.getRemoteAddr())
			address = session.getRemoteAddr();
		apn = (String) session.getAttribute(GWUtils.getApnHeaderName(), false);
		if (session.getRemoteId() != null)
			msisdn = session.getRemoteId();
		long session_sid = session.getId();
		String mdn = (String) session.getAttribute(LogProxylet.HEADERNAME_MDN);
		stm = (String) session.getAttribute(STM);
		nasip = (String) session.getAttribute(LogProxylet.HEADERNAME_NASIP);
		bar = (String) session.getAttribute(LogProxylet.HEADERNAME_BAR);
		nas_id = (String) session.getAttribute(LogProxylet.HEADERNAME_NASID);

		// when header UAT is null, no connect log
		if (null == session.getAttribute(UAT) && "0111".equals(evt))
			return "";

		buffer.append("evt=").append(evt).append("\t");
		buffer.append("apn=").append((apn == null) ? "" : apn).append("\t");
		buffer.append("lvl=").append("notice").append("\t");
		buffer.append("ips=").append(address == null ? "" : address)
				.append("\t");
		buffer.append("cli=").append(msisdn == null ? "" : msisdn).append("\t");
		buffer.append("mdn=").append(mdn == null ? "" : mdn).append("\t");
		buffer.append("sid=").append(session_sid).append("\t");
		buffer.append("tgm=");
		Utils.getGMT(buffer).append("\t");

		buffer.append("agt=").append(agt).append("\t");
		buffer.append("msg=").append(msgName).append("\t");
		buffer.append("nas=").append(nasip == null ? "" : nasip).append("\t");
		buffer.append("bar=").append(bar == null ? "" : bar).append("\t");
		buffer.append("nas_id=").append(nas_id == null ? "" : nas_id).append(
				"\t");

		buffer.append("\tuat=" + uat);
		if (stm != null)
			buffer.append("\tstm=" + stm);
		return buffer.toString();
	}

	/**
	 * Reads the agent name and instance; if either lookup throws it returns at once and keeps the
	 * previous static values. The name picks the msg prefix ignoring case, so "http agent" gives
	 * httpstack:, "Wap Agent" gives wapstack:, and anything else, or null, gives an empty prefix.
	 */
	public void configure(ProxyletConfig sc) {
		try {
			agtName = sc.getStringParameter("application.name");
			agt = sc.getStringParameter("application.instance");
		} catch (Exception e) {
			return;
		}
		if ((null != agtName) && (agtName.equalsIgnoreCase("Http Agent"))) {
			msgName = "httpstack:";
		} else if ((null != agtName)
				&& (agtName.equalsIgnoreCase("Wap Agent"))) {
			msgName = "wapstack:";
		} else {
			msgName = "";
		}
	}
}

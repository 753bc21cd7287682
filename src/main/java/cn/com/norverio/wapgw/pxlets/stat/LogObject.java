package cn.com.norverio.wapgw.pxlets.stat;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpSession;

/**
 * The access-log record of one exchange, attached to its request and filled by the four
 * AccessLogProxylet stages (suffix i: from the server, o: to the client). toString gives the
 * tab-separated access line.
 */
public class LogObject {

	/** Extended status: the bytes sent differ from the Content-Length. */
	public static final int LOG_STATUS_CODE_SERVER_FAILED = 707;
	/** Extended status: the clid changed within the session, the request was denied. */
	public static final int LOG_STATUS_CODE_DENY_CORRUPT_NUMBER = 708;

	private static final Object KEY = new Object();

	private final HttpRequest request;
	private long tgm = System.currentTimeMillis();
	private String url;
	private String met;
	private String uat;
	private String pri;
	String pro;
	private String cti;
	private String cto;
	private int sti = -1;
	private int sto = -1;
	private long lni;
	private long lno;
	private long reqLni;
	private int extendStatusCode = -1;
	String nat_local_ip;
	private long requestOutgoingTime = -1;
	private long responseIncomingTime = -1;

	private LogObject(HttpRequest request) {
		this.request = request;
	}

	/**
	 * The record of the request's exchange, created on the first call.
	 */
	public static LogObject getLogObject(HttpRequest request) {
		synchronized (request) {
			LogObject log = (LogObject) request.getAttribute(KEY);
			if (log == null) {
				log = new LogObject(request);
				request.setAttribute(KEY, log);
			}
			return log;
		}
	}

	/**
	 * The record of the response's exchange, or null when no stage created it.
	 */
	public static LogObject getLogObject(HttpResponse response) {
		return (LogObject) response.getRequest().getAttribute(KEY);
	}

	public static void setExtendStatusCode(HttpRequest request, int code) {
		getLogObject(request).setExtendStatusCode(code);
	}

	public void setExtendStatusCode(int code) {
		extendStatusCode = code;
	}

	/**
	 * The extended status set for the exchange, else the status sent to the client.
	 */
	public int getExtendStatusCode() {
		return extendStatusCode != -1 ? extendStatusCode : sto;
	}

	public void setSti(int status) {
		sti = status;
	}

	public void setCti(String type) {
		cti = type;
	}

	public void setPri(String protocol) {
		pri = protocol;
	}

	public void setCto(String type) {
		cto = type;
	}

	/**
	 * @param ipPort the NAT local "ip:port" of the exchange, or null.
	 */
	public void setNatLocalIpAndPort(String ipPort) {
		nat_local_ip = ipPort;
	}

	public void setResponseIncomingTime(long ms) {
		responseIncomingTime = ms;
	}

	public void setRequestOutgoingTime(long ms) {
		requestOutgoingTime = ms;
	}

	public void addLni(int n) {
		lni += n;
	}

	public void addReqLni(int n) {
		reqLni += n;
	}

	public long getLno() {
		return lno;
	}

	/**
	 * Takes the status sent to the client, and counts the bytes of the body (chunk) sent.
	 */
	public void setResponse(HttpResponse response, boolean flag) {
		sto = response.getProlog().getStatus();
		lno += response.getBody().getSize();
	}

	/**
	 * Takes the request's details at the start of the exchange.
	 */
	public void doFirstRequest(HttpRequest request) {
		tgm = System.currentTimeMillis();
		url = String.valueOf(request.getProlog().getURL());
		met = request.getProlog().getMethod();
		uat = request.getHeaders().getHeader("User-Agent");
	}

	public String toString() {
		HttpSession session = request.getSession();
		StringBuffer sb = new StringBuffer("evt=0201\t");
		Utils.getGMT(sb.append("tgm=")).append('\t');
		append(sb, "url", url);
		append(sb, "met", met);
		append(sb, "pri", pri);
		append(sb, "pro", pro);
		append(sb, "sti", sti == -1 ? null : String.valueOf(sti));
		append(sb, "sto", sto == -1 ? null : String.valueOf(sto));
		append(sb, "ext", String.valueOf(getExtendStatusCode()));
		append(sb, "cti", cti);
		append(sb, "cto", cto);
		append(sb, "lnq", String.valueOf(reqLni));
		append(sb, "lni", String.valueOf(lni));
		append(sb, "lno", String.valueOf(lno));
		append(sb, "dly", requestOutgoingTime == -1 || responseIncomingTime == -1 ? null
				: String.valueOf(responseIncomingTime - requestOutgoingTime));
		append(sb, "dur", String.valueOf(System.currentTimeMillis() - tgm));
		append(sb, "uat", uat);
		append(sb, "cli", session.getRemoteId());
		append(sb, "apn", (String) ((HttpSessionFacade) session).getAttribute(GWUtils.getApnHeaderName(), false));
		append(sb, "ips", session.getRemoteAddr());
		append(sb, "nat", nat_local_ip);
		append(sb, "sid", String.valueOf(session.getId()));
		return sb.toString();
	}

	private static void append(StringBuffer sb, String name, String value) {
		if (value != null)
			sb.append(name).append('=').append(value).append('\t');
	}
}

/*
 * Writes one access record per HTTP response to the "access" tracer, built from a shared Stat that
 * two streamed response proxylets fill as the response passes through the chain. First, declared
 * first, creates the Stat with the status it sees and sums the sizes of the body chunks it sees.
 * Last, declared last, sums the sizes it passes on and logs the record on the final chunk. The
 * Stat travels between them as a response attribute keyed by STAT, so both must handle the same
 * response. Last also logs a record when the platform reports an abort, disconnection or timeout,
 * and nothing is collected unless tracer level 5 is enabled.
 */
package alcatel.tess.hometop.gateways.proxylets.utils;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Traces;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.HttpURL;
import com.caltarex.proxylet.http.HttpUtils;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;
import com.caltarex.proxylet.http.event.AbortEvent;
import com.caltarex.proxylet.http.event.DisconnectionEvent;
import com.caltarex.proxylet.http.event.ServiceTimeoutEvent;

/** Class used to trace HTTP accesses. */
public class AccessProxylet {
	/**
	 * Shared by every First and Last instance; its level-5 check gates all collection and logging.
	 */
	private static final Tracer tracer = TracerManager.getTracer("access");

	// Initialize the tracer for not to display common header informations
	static {tracer.insertHeader(false);}

	/** The first proxylet to declare in chain. */
	public static class First implements StreamedHttpResponseProxylet {

		private ProxyletContext ctx;

		public void init(ProxyletConfig config) throws ProxyletException {
			ctx = config.getProxyletContext();
		}

		public void destroy() {
		}

		public String getProxyletInfo() {
			return "AccessProxylet$FirstAccessProxylet";
		}

		public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
			return 3;
		}

		public int doResponseHeaders(HttpResponseProlog prolog, HttpHeaders headers) throws ProxyletException {
			Traces.pxlet.logDebug("AccessProxylet$First: doResponseHeaders");

			// A Stat is created only when the level is on, so every later step has to cope with a
			// missing attribute.
			if (tracer.isEnabled(5)) {
				Stat stat = new Stat();
				// sti keeps the status as First sees it, while toString reads sto from the
				// response prolog at logging time, so the record carries both values.
				stat.setSti(prolog.getStatus());
				prolog.getResponse().setAttribute(STAT, stat);
			}

			return 10000;
		}

		public void doResponseBody(HttpBody body, boolean last) throws ProxyletException {
			Traces.pxlet.logDebug("AccessProxylet$First: doResponseBody");

			if (tracer.isEnabled(5)) {
				// Null when no Stat was stored at header time, for example if the level was off
				// then; the chunk is then not counted.
				Stat stat = (Stat)body.getResponse().getAttribute(STAT);

				if (stat == null)
					return;
				// lni builds up across chunks; the first call moves it from -1 (unset) to 0 before
				// adding.
				stat.addLni(body.getSize());
			}
		}
	}

	/** The last proxylet to declare in chain. */
	public static class Last implements StreamedHttpResponseProxylet, ProxyletEventListener {

		private ProxyletContext ctx;

		public void init(ProxyletConfig config) throws ProxyletException {
			ctx = config.getProxyletContext();
		}

		public void destroy() {
		}

		public String getProxyletInfo() {
			return "AccessProxylet$LastAccessProxylet";
		}

		public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
			return 3;
		}

		public int doResponseHeaders(HttpResponseProlog prolog, HttpHeaders headers) throws ProxyletException {
			Traces.pxlet.logDebug("AccessProxylet$Last: doResponseBody");

			if (tracer.isEnabled(5)) {
				// Reuses the Stat stored by First; a new one is made only when none exists, and
				// its sti stays -1, so the record omits sti.
				Stat stat = (Stat)prolog.getResponse().getAttribute(STAT);

				if (stat != null)
					return 10000;
				stat = new Stat();
				prolog.getResponse().setAttribute(STAT, stat);
			}

			return 10000;
		}

		public void doResponseBody(HttpBody body, boolean last) throws ProxyletException {
			Traces.pxlet.logDebug("AccessProxylet$Last: doResponseBody");

			// Display trace message on last chunk
			if (tracer.isEnabled(5)) {
				Stat stat = (Stat)body.getResponse().getAttribute(STAT);

				if (stat == null)
					return;
				// lno counts the bytes passing through the last proxylet, so the record carries
				// both an input size and an output size.
				stat.addLno(body.getSize());
				// Only the final chunk triggers logging, so each response produces one line after
				// all of its chunks are counted.
				if (last)
					tracer.logNotice(stat.toString(body.getResponse()));
			}
		}

		public void proxyletEvent(ProxyletEvent event) {
			// Do nothing if trace level is not enabled
			if (!tracer.isEnabled(5))
				return;

			// The event data is cast to the response being served; the status chosen below is
			// written into that response before logging.
			HttpResponse response = (HttpResponse)event.getProxyletData();

			// Pick the status reported for the event
			int status = 500;

			// Note that status >= 500 means server errors
			if (event instanceof AbortEvent)
				status = 502;
			else if (event instanceof DisconnectionEvent) {
				DisconnectionEvent e = (DisconnectionEvent)event;
				if (e.clientDisconnected())
					status = 503;
				else if (e.serverDisconnected())
					status = 503;
			} else if (event instanceof ServiceTimeoutEvent)
				status = 504;

			// Reason and status are overwritten on the response itself, so the logged sto equals
			// the chosen status; a ServiceTimeoutEvent, for example, gives 504.
			response.getProlog().setReason(HttpUtils.getHttpReason(status));
			response.getProlog().setStatus(status);

			// A fresh Stat is used instead of the one on the response, so sizes counted so far are
			// not reported; only sti and sto appear.
			Stat stat = new Stat();
			stat.setSti(status);

			// Display trace message
			tracer.logNotice(stat.toString(response));
		}
	}

	// Internal class used to collect statistics
	private static class Stat {
		Stat() {
		}

		void setSti(int sti) {this.sti = sti;}

		void addLni(int lni) {
			if (this.lni == -1)
				this.lni = 0;
			this.lni += lni;
		}

		void addLno(int lno) {
			if (this.lno == -1)
				this.lno = 0;
			this.lno += lno;
		}

		/**
		 * Builds one tab-separated line of key=value fields that begins with evt and the GMT time;
		 * each later field is written only when known, so url, uat, cli, apn and ips are skipped
		 * when null, and sti, sto, lni, lno and sid are skipped when -1.
		 */
		public String toString(HttpResponse response) {
			HttpRequest request = response.getRequest();
			HttpSessionFacade session = (HttpSessionFacade)request.getSession();
			HttpBody body = response.getBody();

			// Session id and URL are reached through the body's response and request, while the
			// other fields come from the request directly.
			long sessionId = body.getResponse().getSession().getId();
			HttpURL url = body.getRequest().getProlog().getURL();
			String pri = "http";
			String pro = pri;

			String uat = request.getHeaders().getHeader("User-Agent");
			String uid = getUserName(request);
			String met = request.getProlog().getMethod();
			String referer = request.getHeaders().getHeader("Referer");

			int sto = response.getProlog().getStatus();
			String ips = request.getSession().getRemoteAddr();
			String cli = request.getSession().getRemoteId();
			// The attribute name for apn comes from GWUtils, and the value is read from the
			// request's session facade.
			String apn = (String)session.getAttribute(GWUtils.getApnHeaderName(), false);

			StringBuffer sb = new StringBuffer();
			sb.append("evt=0201\t");
			Utils.getGMT(sb.append("tgm=")).append("\t");
			if (url != null)
				sb.append("url=").append(url).append("\t");
			if (pri != null)
				sb.append("pri=").append(pri).append("\t");
			if (pro != null)
				sb.append("pro=").append(pro).append("\t");
			// Example: a 200 response whose chunks of 700 and 500 bytes pass both proxylets
			// unchanged yields sti=200, sto=200, lni=1200 and lno=1200, separated by tabs.
			if (sti != -1)
				sb.append("sti=").append(sti).append("\t");
			if (sto != -1)
				sb.append("sto=").append(sto).append("\t");
			if (lni != -1)
				sb.append("lni=").append(lni).append("\t");
			if (lno != -1)
				sb.append("lno=").append(lno).append("\t");
			if (uat != null)
				sb.append("uat=").append(uat).append("\t");
			if (cli != null)
				sb.append("cli=").append(cli).append("\t");
			if (apn != null)
				sb.append("apn=").append(apn).append("\t");
			if (ips != null)
				sb.append("ips=").append(ips).append("\t");
			if (sessionId != -1)
				sb.append("sid=").append(sessionId).append("\t");

			return sb.toString();
		}

		/**
		 * Returns the text before the first space of the Authorization header, or null when the
		 * header is absent or has no space; for "Basic abc" it returns "Basic".
		 */
		private String getUserName(HttpRequest request) {
			String auth = request.getHeaders().getHeader("Authorization");

			if (auth == null)
				return null;

			int pos = auth.indexOf(" ");
			if (pos == -1)
				return null;
			return auth.substring(0, pos);
		}

		/**
		 * -1 means no size was recorded, and toString then leaves the field out.
		 */
		private int lni = -1;

		private int lno = -1;

		private int sti = -1;
	}

	/**
	 * Identity key for the response attribute; it is private, so only this class reads or writes
	 * the attribute.
	 */
	private static final Object STAT = new Object();
}

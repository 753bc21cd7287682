/*
 * Moves client-identification data from incoming HTTP request headers into the proxylet session,
 * then strips those headers from the request. init keeps the context and config and registers for
 * config events, and destroy deregisters. For each request, doRequestHeaders reads the X-Cinfo
 * headers and sets the session's remote id. It stores the User-Agent, APN, NAS id, NAS ip and RAT
 * type as session attributes, and logs the clid or warns when it is absent. Config events and
 * request bodies are ignored.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;

public class PullCtrlHeaderProxylet implements StreamedHttpRequestProxylet, ProxyletConfigListener {

    public final static String NAS_ID = "X-ASB-NAS-ID";
    public final static String X_NAS_IP = "X-NAS-IP";
    public final static String RAT_TYPE = "X-ASB-RAT-TYPE";
    public final static String CNF_MAXTHREAD = "DCRes.dbMaxThreads";
    public static String X_CINFO_Clip = "X-Cinfo-Clip";
    public static String X_CINFO_Clid = "X-Cinfo-Clid";
    public static String X_CINFO_NASIP = "X-Cinfo-Nasip";
    public static String X_CINFO_NASID = "X-Cinfo-Nasid";
    public static String X_CINFO_RATTYPE = "X-Cinfo-Rattype";
    // APN = Access Point Name
    public static String X_CINFO_APN = "X-Cinfo-Apn";
    private String info;
    private ProxyletContext ctx;
    private ProxyletConfig cnf;


    public PullCtrlHeaderProxylet() {
    }

    public String getProxyletInfo() {
        return info;
    }


    /**
     * The context kept here is used later for logging, and cnf is kept so destroy can deregister
     * this listener.
     */
    public void init(ProxyletConfig cnf) throws ProxyletException {
        ctx = cnf.getProxyletContext();
        cnf.registerProxyletConfigListener(this);
        this.cnf = cnf;
    }

    public void configEvent(final ProxyletConfigEvent event) throws ProxyletException {
    }

    @Override
    public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
        Traces.pxlet.logDebug("PullCtrlHeaderProxylet.accept(request)");
        // Only logs the X-Cinfo-Clip value; doRequestHeaders never stores it but still removes it.
        Traces.pxlet.logInfo("PullCtrlHeaderProxylet.accept(request): X_CINFO_Clip : " + headers.getHeader(X_CINFO_Clip));
        return 3;
    }

    public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers)
            throws ProxyletException {
        String clid = null;
        String apn = null;
        String nasid = null;
        String rattype = null;
        String nasip = null;

        //client id and nasip nasid rattype: get the Cinfo headers
        try {
            clid = headers.getHeader(X_CINFO_Clid);
            apn = headers.getHeader(X_CINFO_APN);
            nasid = headers.getHeader(X_CINFO_NASID);
            rattype = headers.getHeader(X_CINFO_RATTYPE);
            nasip = headers.getHeader(X_CINFO_NASIP);
        } catch (Exception e) {
            // not expected; go on without any Cinfo value
            ctx.warn("PullCtrlHeaderProxylet: got unexpected exception: ", e);
            clid = null;
            apn = null;
            nasid = null;
            nasip = null;
            rattype = null;
        }

        // store the clid in the session
        if (clid != null) {
            prolog.getSession().setRemoteId(clid);

        } else {
            prolog.getSession().setRemoteId(null);
        }
        // User-Agent header
        String ua = headers.getHeader("User-Agent");
        // Stored even when the request has no User-Agent header, in which case the value may be
        // null.
        prolog.getSession().setAttribute("User-Agent", ua);
        if (Traces.pxlet.isEnabled(7)) {
            Traces.pxlet.logDebug("PullCtrlHeaderProxylet.accept(request): store UA into session : " + ua);
        }
        // store the apn in the session
        if (apn != null) {
            String apn_key_name = GWUtils.getApnHeaderName();
            // When no APN attribute name is configured, the APN is read and logged but not stored.
            if (apn_key_name != null) {
                prolog.getSession().setAttribute(apn_key_name, apn);
            }
        }


        // logging section
        if (clid != null) {
            // set the tracer context
            TracerManager.setContext(clid);
            if (ctx.isLogEnabled()) {
                StringBuffer buf = new StringBuffer();

                buf.append("PullCtrlHeaderProxylet: clid found");
                if (headers.getSession().getRemoteAddr() != null) {
                    buf.append(" for ip addr= ");
                    buf.append(headers.getSession().getRemoteAddr());
                }
                buf.append(": clid=");
                buf.append(clid);

                if (apn != null) {
                    buf.append(" apn=");
                    buf.append(apn);
                }

                // nasid and nasip are appended even when null, so the log then shows the text
                // "null"; the RAT type is not logged.
                buf.append(" nasid=");
                buf.append(nasid);

                buf.append(" nasIp=");
                buf.append(nasip);

                ctx.log(buf.toString());
            }

        } else {
            // no clid: warn, the request still goes through
            StringBuffer buf = new StringBuffer();
            buf.append("PullCtrlHeaderProxylet: failed to resolve clid");
            if (headers.getSession().getRemoteAddr() != null) {
                buf.append(" for ip addr= ");
                buf.append(headers.getSession().getRemoteAddr());
            }
            ctx.warn(buf.toString());
        }

        // store NAS info and RAT type in the session

        if (nasid != null) {
            prolog.getSession().setAttribute(NAS_ID, nasid);
        }
        if (nasip != null) {
            prolog.getSession().setAttribute(X_NAS_IP, nasip);
        }

        if (rattype != null) {
            prolog.getSession().setAttribute(RAT_TYPE, rattype);
        }


        //  now we clean the request and rm the X-Cinfo* header (internal use)
        headers.removeHeader(X_CINFO_Clip);
        headers.removeHeader(X_CINFO_Clid);
        headers.removeHeader(X_CINFO_NASIP);
        headers.removeHeader(X_CINFO_NASID);
        headers.removeHeader(X_CINFO_RATTYPE);
        headers.removeHeader(X_CINFO_APN);

        return 10000;
    }

    public void doRequestBody(HttpBody body, boolean last)
            throws ProxyletException {
    }

    public void destroy() {
        // cnf is null if init never ran, and then there is no listener to deregister.
        if (cnf != null)
            cnf.deregisterProxyletConfigListener(this);
    }


}

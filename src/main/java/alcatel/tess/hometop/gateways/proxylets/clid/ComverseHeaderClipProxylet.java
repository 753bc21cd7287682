package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;

import java.util.StringTokenizer;

/**
 * Extracts the user IP from a configurable header (by default X-Wap-PERSONALIZATION), the value of the configured
 * parameter (by default User-IP), and stores it as the session remote address and as the clip header.
 */
public class ComverseHeaderClipProxylet implements StreamedHttpRequestProxylet {

    private String info = getClass().getName();

    private ProxyletContext ctx;

    private ProxyletConfig cnf;

    private String _headerName;

    private String _paramName;

    /** @see com.caltarex.proxylet.Proxylet#init(ProxyletConfig) */
    public void init(ProxyletConfig cnf) throws ProxyletException {
        ctx = cnf.getProxyletContext();
        this.cnf = cnf;

        _headerName = cnf.getStringParameter("ConverseHeaderName", "X-Wap-PERSONALIZATION");
        _paramName = cnf.getStringParameter("ConverseHeaderParameterName", "User-IP");
    }

    /** @see com.caltarex.proxylet.Proxylet#destroy() */
    public void destroy() {
    }

    /** @see com.caltarex.proxylet.Proxylet#getProxyletInfo() */
    public String getProxyletInfo() {
        return info;
    }

    /**
     * @see com.caltarex.proxylet.http.HttpRequestProxylet#accept(HttpRequestProlog, HttpHeaders)
     */
    public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
        return 3;
    }

    /**
     * @see com.caltarex.proxylet.http.HttpRequestProxylet#doRequestHeader(HttpRequestProlog, HttpHeaders)
     */
    public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers) throws ProxyletException {
        // retrieve the converse header
        String converseHeader = headers.getHeader(_headerName);
        if (ctx.isDebugEnabled())
            ctx.debug("ComverseHeaderClipProxylet: " + _headerName + "=" + converseHeader);

        if (converseHeader != null) {
            // the value follows the parameter's name, up to the next ';' or ','
            int param = converseHeader.indexOf(_paramName);
            StringTokenizer st = new StringTokenizer(param == -1 ? "" : converseHeader.substring(param + _paramName.length()), ";,");
            if (st.hasMoreTokens()) {
                String remoteAddr = st.nextToken().trim();
                if (remoteAddr.startsWith("="))
                    remoteAddr = remoteAddr.substring(1);
                if (ctx.isDebugEnabled())
                    ctx.debug("ComverseHeaderClipProxylet: found clip=\"" + remoteAddr + "\"");
                ((HttpSessionFacade) headers.getSession()).setRemoteAddr(remoteAddr);
                headers.setHeader(GWUtils.getClipHeaderName(), remoteAddr);
                return 10000;
            }
        }
        return 10000;
    }

    /**
     * @see com.caltarex.proxylet.http.HttpRequestProxylet#doRequestBody(HttpBody, boolean)
     */
    public void doRequestBody(HttpBody body, boolean end) throws ProxyletException {
    }

}

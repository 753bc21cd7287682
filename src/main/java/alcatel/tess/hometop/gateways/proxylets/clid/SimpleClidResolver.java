package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpHeaders;

import java.io.IOException;

/**
 * This simple ClidResolver gives each client a generated clientId, or, when
 * configured, the same constant clientId to all clients.
 * <p>
 * The method {@link #resolve(HttpHeaders)} can be overriden to handle a more
 * complex logic.
 * </p>
 * 
 */
public class SimpleClidResolver implements ClidResolver, ProxyletConfigListener {
    /**
     * Auto generation of ClientIds is default behaviour. If this parameter is
     * set to a value other than "random", the generation is stopped and
     * clientIds are a constant value.
     */
    public static final String CNF_RSV_SIMPLE_DEFCLID = "SCRes.defClid";
    private static final String RANDOM = "random";

    private String clid;
    private boolean useDefaultClid;
    private String defaultClid;
    private int counter;
    private ProxyletConfig cnf;

    public SimpleClidResolver() {
    }

    public void init(ProxyletConfig cnf) throws ProxyletException {
        init(cnf, CNF_RSV_SIMPLE_DEFCLID);
        cnf.registerProxyletConfigListener(this);
        this.cnf = cnf;
        this.clid = cnf.getStringParameter("application.instance") + "-";
        this.clid = clid.replace(' ', '_');
    }

    // ProxyletConfigListener
    public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
        String[] params = event.getChangedParameters();
        ProxyletConfig cnf = event.getProxyletConfig();
        for (int i = 0; i < params.length; i++) {
            init(cnf, params[i]);
        }
    }

    public String resolve(HttpHeaders req) throws IOException {
        return ClidResolverProxylet.getResolved(useDefaultClid ? defaultClid : clid + counter++, null);

    }

    public boolean mayBlock() {
        return false;
    }

    public void destroy() {
        if (cnf != null)
            cnf.deregisterProxyletConfigListener(this);
    }

    protected void init(ProxyletConfig cnf, String param) throws ProxyletException {
        if (param.equalsIgnoreCase(CNF_RSV_SIMPLE_DEFCLID)) {
            Traces.pxlet.logInfo("loading " + getClass() + " properties: " + param + "=" + cnf.getStringParameter(param, null));
            this.defaultClid = cnf.getStringParameter(CNF_RSV_SIMPLE_DEFCLID, null);
            useDefaultClid = (defaultClid != null && !RANDOM.equalsIgnoreCase(defaultClid));
        }
    }
}

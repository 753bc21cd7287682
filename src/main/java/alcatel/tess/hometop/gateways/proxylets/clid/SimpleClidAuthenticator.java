package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This ClidAuthenticator reads clients ids in a configuration file, called
 * <i>whitelist</i>. For each clientId declared in the whitelist,
 * {@link #authenticate(String)} method will return true.
 * 
 */
public class SimpleClidAuthenticator implements ClidAuthenticator, ProxyletConfigListener {
    /**
     * One configuration parameter must be set to use this component:<br>
     * <code>SimpleClidAuth.file</code>: the file where all
     * <code>(clientId, value)</code> couples are declared (separated by a '='
     * character).
     */
    public static final String CNF_AUTH_SIMPLE_FILE = "SimpleClidAuth.file";

    private Properties whiteList;
    private ProxyletConfig cnf;

    public SimpleClidAuthenticator() {
    }

    public void init(ProxyletConfig cnf) throws ProxyletException {
        init(cnf, CNF_AUTH_SIMPLE_FILE);
        cnf.registerProxyletConfigListener(this);
        this.cnf = cnf;
    }

    // ProxyletConfigListener
    public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
        String[] params = event.getChangedParameters();
        ProxyletConfig cnf = event.getProxyletConfig();
        for (int i = 0; i < params.length; i++) {
            init(cnf, params[i]);
        }
    }

    public boolean mayBlock() {
        return false;
    }

    public void destroy() {
        if (cnf != null)
            cnf.deregisterProxyletConfigListener(this);
    }

    /**
     * @param clid the clientId to authenticate
     * @return true if clid is part of the whitelist file.
     */
    public boolean authenticate(String clid) throws IOException {
        if (clid == null)
            return false;
        return (whiteList.getProperty(clid) != null);
    }

    private void init(ProxyletConfig cnf, String param) throws ProxyletException {
        if (param.equalsIgnoreCase(CNF_AUTH_SIMPLE_FILE)) {
            Traces.pxlet.logInfo("loading " + getClass() + " properties: " + param + "=" + cnf.getStringParameter(param, null));
            whiteList = new Properties();
            try (InputStream in = cnf.getProxyletContext().getResourceAsStream(cnf.getStringParameter(CNF_AUTH_SIMPLE_FILE))) {
                whiteList.load(in);
            } catch (IOException e) {
                throw new ProxyletException("Exception while initializing SimpleClidAuthenticator: " + e);
            }
        }
    }
}

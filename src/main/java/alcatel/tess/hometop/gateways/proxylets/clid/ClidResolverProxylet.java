/*
 * Resolves a caller line identity (clid) for each HTTP request through a pluggable ClidResolver
 * and records it in the HTTP session, along with optional APN, NAS, radio type and base station
 * fields. init loads the resolver class and reads the URL whitelist and header names, and
 * configEvent reloads any of them at runtime. accept decides per request whether doRequestHeaders
 * must run, skipping URLs outside the whitelist and sessions already resolved whose User-Agent is
 * unchanged. doRequestHeaders parses the resolver's "//"-separated string with the static helpers
 * and denies requests whose clid no longer matches the session. It also updates counters that
 * getCounters reports and commandEvent resets.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.proxylets.Constants;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.IPv6Utils;
import alcatel.tess.hometop.gateways.utils.Traces;

import cn.com.norverio.wapgw.pxlets.stat.LogObject;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.proxylet.mgmt.Monitorable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;


/**
 * This Proxylet calls a ClidResolver instance and stores the resolved clid into
 * the session. Optionally, resolves the APN.
 */
public class ClidResolverProxylet implements StreamedHttpRequestProxylet, ProxyletConfigListener, Monitorable {

    /**
     * Session attribute names under which doRequestHeaders stores the NAS id and NAS IP taken from
     * the resolved string.
     */
    public final static String NAS_ID = "X-ASB-NAS-ID";
    public final static String X_NAS_IP = "X-NAS-IP";

    /**
     * Session attribute holding the fifth field of the resolved string.
     */
    public final static String RAT_TYPE = "X-ASB-RAT-TYPE";

    /**
     * Config key for the switch that makes accept check the request URL against the whitelist
     * patterns.
     */
    public final static String CNF_WHITE_SWITCH = "DCRes.clidWhitelistSwitch";

    /**
     * Config key for the newline-separated list of URL patterns, compiled by initPartnersFilters.
     */
    public final static String CNF_WHITE_LIST = "DCRes.clidWhitelist";

    /**
     * Config key naming the ClidResolver class to instantiate by reflection; a change to it
     * reloads the resolver.
     */
    private static final String CLID_RESOLVER = "clidResolver.class";

    /**
     * Config key for how many concurrent doRequestHeaders calls may call the resolver; the default
     * is 100.
     */
    public final static String CNF_MAXTHREAD = "DCRes.dbMaxThreads";

    /**
     * Default request header compared with the session clid when the corrupt test is on.
     */
    public final static String DEFAULT_X_ASB_CLID_HEADER = "X-ASB-CLID";

    /**
     * Keys enabling the corrupt test and naming its header; the test only logs a notice on
     * mismatch and never denies the request.
     */
    public static final String CNF_CLID_CORRUPT_TEST_ENABLE = "clidResolver.corruptTest.enable";
    public static final String CNF_CLID_CORRUPT_TEST_HEADER_NAME = "clidResolver.corruptTest.headerName";
    /**
     * forward_for_header */
    private static final String KEY_CLIP_HEAD    = "ct.forward_for";
    /**
     * ggsn_header    */    
    private static final String KEY_NAPID_HEAD   = "ct.ggsn_id";
    /**
     * x_up_bear_type  */   
    private static final String KEY_BEARTYPE_HEAD = "ct.beartype" ;

    /**
     * Static, so shared by every instance; each init or matching config event overwrites them,
     * with defaults "x-forwarded-for" and "X-Source-ID".
     */
    public static String forward_for_header;
    public static String ggsn_header;
    /**
     * Name of the bear type header */
    public static String x_up_bear_type;  


    /**
     * Stored as the Constants.CLID_STATE session attribute to mark a resolved session, and used as
     * the value of each whitelist pattern.
     */
    private static final Integer RESOLVED = 1;

    /**
     * Replaced by init(cfg, Key) when the resolver class changes, and destroyed in destroy().
     */
    private ClidResolver resolver;

    /**
     * True only when the loaded class is HeaderClidResolver; then accept hands every resolved
     * session on again and doRequestHeaders skips the clid comparison.
     */
    private boolean resolverAlawys = false;

    /**
     * Returned by accept when doRequestHeaders should run: 7 if the resolver reports it may block,
     * otherwise 3.
     */
    private int acceptValue;

    /**
     * Set to "<proxylet class>/<resolver class>" each time a resolver loads.
     */
    private String info;

    private ProxyletContext ctx;
    private ProxyletConfig cnf;

    /**
     * Read on every accept call; when false, the whitelist is ignored and all URLs go on to
     * resolution.
     */
    private boolean whiltelistSwitch = false;

    /**
     * Raw property text; its compiled form is the partners pool.
     */
    private String whiltelist;

    // empty until a whitelist loads: no URL is whitelisted
    private RegexpPool partners = new RegexpPool();

    private boolean clidCorruptTest = false;

    private String clidCorruptTestHeaderName = DEFAULT_X_ASB_CLID_HEADER;

    /**
     * Counts the doRequestHeaders calls in progress, including the current one, because it is
     * incremented before the limit check.
     */
    private AtomicInteger runningThreads = new AtomicInteger(0);

    private int runningThreadsMax = 100;

    // separator between the fields of a resolved string
    private static final String SEP = "//";

    // request attribute marking a request as already counted
    private static final int REQUEST_COUNTED = 0;

    /**
     * Returns the name built when the resolver was last loaded, or null before init.
     */
    public String getProxyletInfo() {
        return this.info;
    }

    /**
     * @see com.caltarex.proxylet.Proxylet#init(ProxyletConfig)
     */
    public void init(ProxyletConfig cnf) throws ProxyletException {
        // Loads the resolver first, so a missing or unloadable class fails init before any
        // listener or monitor is registered.
        init(cnf, CLID_RESOLVER);
        // ctx must be set before initPartnersFilters runs, because that method logs through it.
        ctx = cnf.getProxyletContext();
        cnf.registerProxyletConfigListener(this);
        this.cnf = cnf;
        ctx.getMonitor().registerMonitorable(this);

        try {
            runningThreadsMax = cnf.getIntParameter(CNF_MAXTHREAD, runningThreadsMax);
            whiltelistSwitch = cnf.getBooleanParameter(CNF_WHITE_SWITCH, false);
            whiltelist = cnf.getStringParameter(CNF_WHITE_LIST, "");
            forward_for_header = cnf.getStringParameter(KEY_CLIP_HEAD, "x-forwarded-for");
            ggsn_header        = cnf.getStringParameter(KEY_NAPID_HEAD, "X-Source-ID");
            x_up_bear_type     = cnf.getStringParameter(KEY_BEARTYPE_HEAD, "x-up-bear-type");            

            // A parse error or duplicate pattern leaves the empty default pool in place and is
            // only logged, so with the switch on, no URL passes.
            initPartnersFilters(whiltelist);

        } catch (ProxyletException e) {
            ctx.warn("DbaseClidResolver: could not init the whiltelist");
        }

        // Read outside the try block, so these settings apply even when the whitelist fails to
        // parse.
        clidCorruptTest = cnf.getBooleanParameter(CNF_CLID_CORRUPT_TEST_ENABLE, false);
        clidCorruptTestHeaderName = cnf.getStringParameter(CNF_CLID_CORRUPT_TEST_HEADER_NAME,
                DEFAULT_X_ASB_CLID_HEADER);
    }

    public void configEvent(ProxyletConfigEvent ev) throws ProxyletException {

        // Each changed name is matched case-insensitively against the keys this proxylet uses;
        // unknown names are ignored.
        String[] paramnames = ev.getChangedParameters();
        ProxyletConfig cnf = ev.getProxyletConfig();
        for (int i = 0; i < paramnames.length; i++) {

            if (CNF_WHITE_SWITCH.equalsIgnoreCase(paramnames[i])) {
                this.whiltelistSwitch = cnf.getBooleanParameter(CNF_WHITE_SWITCH, false);
            } else if (CNF_WHITE_LIST.equalsIgnoreCase(paramnames[i])) {
                whiltelist = cnf.getStringParameter(CNF_WHITE_LIST, "");
                try {
                    // A failed parse keeps the previous pool, because initPartnersFilters assigns
                    // partners only after all lines are read.
                    initPartnersFilters(whiltelist);
                } catch (ProxyletException e) {
                    ctx.warn("ClidResolverProxylet: could not init the whiltelist");
                }
            } else if (CNF_CLID_CORRUPT_TEST_ENABLE.equalsIgnoreCase(paramnames[i])) {
                this.clidCorruptTest = cnf.getBooleanParameter(CNF_CLID_CORRUPT_TEST_ENABLE, false);
            } else if (CNF_CLID_CORRUPT_TEST_HEADER_NAME.equalsIgnoreCase(paramnames[i])) {
                this.clidCorruptTestHeaderName = cnf.getStringParameter(CNF_CLID_CORRUPT_TEST_HEADER_NAME,
                        DEFAULT_X_ASB_CLID_HEADER);
            } else if (CNF_MAXTHREAD.equalsIgnoreCase(paramnames[i])) {
                this.runningThreadsMax = cnf.getIntParameter(CNF_MAXTHREAD, this.runningThreadsMax);
            } else if (paramnames[i].equalsIgnoreCase(KEY_CLIP_HEAD)){
                forward_for_header = cnf.getStringParameter(KEY_CLIP_HEAD, "x-forwarded-for");
            } else if (paramnames[i].equalsIgnoreCase(KEY_NAPID_HEAD)){
                ggsn_header        = cnf.getStringParameter(KEY_NAPID_HEAD, "X-Source-ID");
            } else if (paramnames[i].equalsIgnoreCase(KEY_BEARTYPE_HEAD)){
                x_up_bear_type     = cnf.getStringParameter(KEY_BEARTYPE_HEAD, "x-up-bear-type");  
            } else if (CLID_RESOLVER.equalsIgnoreCase(paramnames[i])) {
                // Loads and initializes the new resolver before destroying the old one; if loading
                // fails, the exception propagates and the old resolver stays in use.
                init(cnf, CLID_RESOLVER);
            }
        }
    }

    /**
     * @see com.caltarex.proxylet.http.HttpRequestProxylet#accept(HttpRequestProlog, HttpHeaders)
     */
    public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
        Traces.pxlet.logDebug("ClidResolverProxylet.accept(request)");

        // count each request only once
        if (prolog.getRequest().getAttribute(REQUEST_COUNTED) == null) {
            totalRequests.incrementAndGet();
            prolog.getRequest().setAttribute(REQUEST_COUNTED, 0);
        }

        if (whiltelistSwitch) {
            // The URL is lowercased and passed through the same IPv6 formatting as the whitelist
            // patterns, so both sides compare alike.
            String url = IPv6Utils.formartIPv6Url(prolog.getURL().toString().toLowerCase());
            if (getPartners().match(url) == null) {
                if (Traces.pxlet.isEnabled(7)) {
                    Traces.pxlet.logDebug("ClidResolverProxylet.accept(request): ignored for " + url);
                }
                return 0;
            }
        }

        HttpSessionFacade session = (HttpSessionFacade) prolog.getSession();
        if (clidCorruptTest) {
            Traces.pxlet.logDebug("ClidResolveProxylet: clid corrupt detective enabled.");
            // Header and session values are compared ignoring case; the request continues either
            // way.
            String sessionClid = session.getRemoteId();
            String headerClid = headers.getHeader(clidCorruptTestHeaderName);
            if (headerClid != null && sessionClid != null && !headerClid.equalsIgnoreCase(sessionClid)) {
                Traces.pxlet
                        .logNotice("ClidResolveProxylet: clid corrupt session: session clid=" + sessionClid + " http header=" + headerClid);
            }
        }

        // A non-null CLID_STATE means an earlier doRequestHeaders call already resolved this
        // session.
        boolean session_state = (session.getAttribute(Constants.CLID_STATE, false) != null);
        if (session_state) {
            if (resolverAlawys) {
                return acceptValue;
            } else {

                // check UA for stop resovler when UA changed
                String ua = headers.getHeader("User-Agent");
                if (Traces.pxlet.isEnabled(7)) {
                    Traces.pxlet.logDebug("ClidResolverProxylet.accept(request): UA : " + ua);
                }

                String uaSession = (String) prolog.getSession().getAttribute("User-Agent");
                // Together with the next test, 0 is returned only when both User-Agents are empty
                // or they are equal ignoring case. For example, request "A" with session null, or
                // request null with session "A", falls through and resolves again.
                if (null == ua || ua.length() <= 0 || ua.equalsIgnoreCase(uaSession)) {
                    if (null == uaSession || uaSession.length() <= 0 || uaSession.equalsIgnoreCase(ua)) {
                        // not handed on to doRequestHeaders(), which counts the anonymous requests it resolves
                        if (session.getRemoteId() == null || session.getRemoteId().length() == 0) {
                            anonymousRequests.incrementAndGet();
                        }
                        return 0;
                    }
                }

                if (Traces.pxlet.isEnabled(7)) {
                    Traces.pxlet.logDebug("ClidResolverProxylet.accept(request): UA " + ua + " is different form session ua "
                            + uaSession);
                }

            }

            return acceptValue;
        }

        // New sessions always go on to doRequestHeaders.
        return acceptValue;
    }

    /**
     * @see com.caltarex.proxylet.http.HttpRequestProxylet#doRequestHeader(HttpRequestProlog, HttpHeaders)
     */
    public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers) throws ProxyletException {
        try {

            // Incremented before the check and decremented in the finally block, so every exit
            // path, including the 403 return, releases the slot.
            runningThreads.incrementAndGet();

            String clid = null;
            String apn = null;
            String nasId = null;
            String ratType = null;
            String nasIp = null;
            String bsId = null;

            // Above the limit, the resolver is not called and the session's current clid is kept,
            // so the comparison below cannot deny the request.
            if (runningThreads.intValue() <= runningThreadsMax) {
                try {
                    String resolved = resolver.resolve(headers);

                    ctx.debug("ClidResolverProxylet doRequestHeaders get resolved:" + resolved);

                    clid = getClid(resolved);

                    apn = getApn(resolved);
                    nasId = getNasid(resolved);

                    if (null != resolved) {

                        // split drops trailing empty strings, so "123//web//" yields two elements
                        // and none of the later fields are set.
                        String rets[] = resolved.split(SEP);
                        if (null != rets) {
                            if (rets.length >= 4) {
                                nasIp = rets[3];
                            }
                            if (rets.length >= 5) {
                                ratType = rets[4];
                            }
                            if (rets.length >= 6) {
                                bsId = rets[5];
                            }
                        }

                    }

                } catch (Exception e) {
                    // On any exception from the resolver or the parsing, the session's clid is
                    // kept, so the comparison below passes.
                    ctx.warn("ClidResolverProxylet: got unexpected exception: ", e);
                    // not resolved: the session keeps its clid
                    clid = prolog.getSession().getRemoteId();
                    apn = null;
                    nasId = null;
                    nasIp = null;
                }
            } else {
                ctx.warn("ClidResolverProxylet: too many threads running in ClidResolverProxylet.doRequestHeaders :" + runningThreads);
                // not resolved: the session keeps its clid
                clid = prolog.getSession().getRemoteId();
            }

            // Compare the resolved clid with clid from http session.
            if (prolog.getSession().getAttribute(Constants.CLID_STATE) != null && !resolverAlawys) {
                String originalClid = prolog.getSession().getRemoteId();
                if (originalClid != null && originalClid.length() > 0) {
                    if (!originalClid.equals(clid)) {
                        prolog.getSession().destroy();
                        if (Traces.pxlet.isEnabled(4)) {
                            Traces.pxlet.logWarn("ClidResolverProxylet Deny the request for Clid corrupt: " + "clid:" + clid + " sessionclid:" + originalClid);
                        }
                        misnumberedRequests.incrementAndGet();
                        prolog.getResponse().getProlog().setStatus(403);
                        // mark the request as denied for corrupt clid
                        LogObject.setExtendStatusCode(headers.getRequest(), LogObject.LOG_STATUS_CODE_DENY_CORRUPT_NUMBER);
                        return 10005;
                    }
                }
            }

            // Marks the session resolved, so later accept calls can skip it while its User-Agent
            // stays the same.
            prolog.getSession().setAttribute(Constants.CLID_STATE, RESOLVED);

            if (clid != null) {
                prolog.getSession().setRemoteId(clid);
            } else {
                prolog.getSession().setRemoteId(null);
                // Counts requests resolved without a clid; accept counts the anonymous requests it
                // skips.
                anonymousRequests.incrementAndGet();
            }

            // store UA into session
            String ua = headers.getHeader("User-Agent");
            // accept compares this value on later requests; a change triggers resolution again.
            prolog.getSession().setAttribute("User-Agent", ua);
            if (Traces.pxlet.isEnabled(7)) {
                Traces.pxlet.logDebug("ClidResolverProxylet.accept(request): store UA into session : " + ua);
            }

            if (apn != null) {
                // The APN is stored only when an APN header name is configured.
                String apnHeaderName = GWUtils.getApnHeaderName();
                if (apnHeaderName != null) {
                    prolog.getSession().setAttribute(apnHeaderName, apn);
                }
            }

            if (clid != null) {
                // The tracer context is set only when a clid was resolved.
                TracerManager.setContext(clid);

                if (ctx.isLogEnabled()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("ClidResolverProxylet: clid found");
                    if (headers.getSession().getRemoteAddr() != null) {
                        sb.append(" for ip addr= ");
                        sb.append(headers.getSession().getRemoteAddr());
                    }
                    sb.append(": clid=");
                    sb.append(clid);
                    if (apn != null) {
                        sb.append(" apn=");
                        sb.append(apn);
                    }
                    sb.append(" nasid=");
                    sb.append(nasId);
                    sb.append(" nasIp=");
                    sb.append(nasIp);
                    sb.append(" bsId=");
                    sb.append(bsId);
                    ctx.log(sb.toString());
                }
            } else {
                // A failed resolution is always warned, whether or not logging is enabled.
                StringBuffer sb = new StringBuffer();
                sb.append("ClidResolverProxylet: failed to resolve clid");
                if (headers.getSession().getRemoteAddr() != null) {
                    sb.append(" for ip addr= ");
                    sb.append(headers.getSession().getRemoteAddr());
                }
                ctx.warn(sb.toString());
            }

            // Optional fields are stored only when present, so values from an earlier request
            // otherwise stay in the session.
            if (nasId != null) {
                prolog.getSession().setAttribute(NAS_ID, nasId);
            }

            if (nasIp != null) {
                prolog.getSession().setAttribute(X_NAS_IP, nasIp);
            }

            if (ratType != null) {
                prolog.getSession().setAttribute(RAT_TYPE, ratType);
            }

            if (bsId != null) {
                prolog.getSession().setAttribute("X-3GPP2-BSID", bsId);
            }
        } finally {
            runningThreads.decrementAndGet();
        }

        return 10000;
    }

    /** @see com.caltarex.proxylet.http.HttpRequestProxylet#doRequestBody(HttpBody, boolean) */
    public void doRequestBody(HttpBody body, boolean bodyEnd) throws ProxyletException {
        // nothing
    }

    /** @see com.caltarex.proxylet.Proxylet#destroy() */
    public void destroy() {
        // Deregisters only when init got far enough to store cnf.
        if (cnf != null)
            cnf.deregisterProxyletConfigListener(this);
        resolver.destroy();
    }

    protected void init(ProxyletConfig cfg, String Key) throws ProxyletException {
        // Only the resolver key loads a class; the whitelist keys just update their fields, and
        // the trimmed list is not compiled into partners here.
        if (Key.equalsIgnoreCase(CLID_RESOLVER)) {
            Traces.pxlet.logInfo("loading " + getClass() + " properties: " + Key + "=" + cfg.getStringParameter(Key, null));
            String value = cfg.getStringParameter(CLID_RESOLVER, null);
            if (value == null)
                throw new ProxyletException("No ClidResolver Class specified for ClidResolverProxylet");
            // load the user-specified ClidResolver class instance.
            ClidResolver resolver = null;
            try {
                // Needs a public no-argument constructor; any failure, including a class that is
                // not a ClidResolver, becomes a ProxyletException.
                resolver = (ClidResolver) Class.forName(value).newInstance();
                if ("alcatel.tess.hometop.gateways.proxylets.clid.HeaderClidResolver".equals(value))
                    resolverAlawys = true;
                else {
                    resolverAlawys =false;
                }
            } catch (Exception e) {
                throw new ProxyletException("Exception while loading the ClidResolver: " + e);
            }
            // init the new ClidResolver
            resolver.init(cfg);
            // Taken from the new resolver before it is installed, so accept returns 7 for
            // resolvers that may block and 3 otherwise.
            this.acceptValue = (resolver.mayBlock()) ? 7 : 3;
            // replace the current resolver
            if (this.resolver != null)
                this.resolver.destroy();
            this.resolver = resolver;

            // init proxylet info name
            this.info = getClass().getName() + '/' + resolver.getClass().getName();
        }
        if (Key.equalsIgnoreCase(CNF_WHITE_SWITCH)) {
            this.whiltelistSwitch = cfg.getBooleanParameter(CNF_WHITE_SWITCH, false);
        }
        if (Key.equalsIgnoreCase(CNF_WHITE_LIST)) {
            this.whiltelist = cfg.getStringParameter(CNF_WHITE_LIST, "").trim();
        }

    }

    /**
     * Extract the encoded CLID from the given string, in the form built by {@link #getResolved(String, String)}
     * 
     * @param resolvedString
     *            the representation of a resolved CLID, using a particular {@link ClidResolver} implementation.
     * @return the CLID value, if available<br>
     *         <code>null</code> otherwise
     */
    protected static String getClid(String resolvedString) {
        // Returns the text before the first "//", or null when there is none or the string starts
        // with it. For example, "123//web//" gives "123" and "//web//" gives null.
        if (resolvedString == null)
            return null;
        int clidIndex = resolvedString.indexOf(SEP); // SEP is "//" separator
        if (clidIndex == -1 || clidIndex == 0)
            return null;
        return resolvedString.substring(0, clidIndex);
    }

    /**
     * Extract the encoded APN from the given string, in the form built by {@link #getResolved(String, String)}
     * 
     * @param resolvedString
     *            the representation of a resolved CLID, using a particular {@link ClidResolver} implementation.
     * @return the APN value, if available<br>
     *         <code>null</code> otherwise
     */
    protected static String getApn(String resolvedString) {
        if (resolvedString == null)
            return null;
        // Returns the text between the first and second "//", or null when the two are adjacent.
        // For example, "123//web//" gives "web" and "123////" gives null.
        int apnIndex = resolvedString.indexOf(SEP); // SEP is "//" separator
        if (apnIndex == -1)
            return null;
        int delimiterLength = SEP.length();
        int deb = apnIndex + delimiterLength;
        int end = resolvedString.indexOf(SEP, deb);
        if (deb == end)
            return null;
        return resolvedString.substring(deb, end);
    }

    protected static String getNasid(String resolvedString) {
        if (resolvedString == null)
            return null;
        // Returns the third field, between the second and third "//", or null when it is empty or
        // no third separator follows. For example, "123//web//n1//x" gives "n1" and "123//web//n1"
        // gives null.
        int apnIndex = resolvedString.indexOf(SEP); // SEP is "//" separator
        if (apnIndex == -1)
            return null;
        int delimiterLength = SEP.length();
        int deb = apnIndex + delimiterLength;
        int end = resolvedString.indexOf(SEP, deb);
        deb = end + delimiterLength;
        end = resolvedString.indexOf(SEP, deb);
        if (deb == end || end == -1)
            return null;
        return resolvedString.substring(deb, end);
    }

    protected static String getNasIp(String resolvedString) {
        if (resolvedString == null)
            return null;
        // Returns the field before the last "//". For example, "a//b//c" gives "b"; "a//b" gives
        // null, because with no earlier separator deb becomes 1 and equals end.
        int end = resolvedString.lastIndexOf(SEP);
        if (end == -1)
            return null;
        int deb = resolvedString.substring(0, end).lastIndexOf(SEP) + SEP.length();
        if (deb == end || deb == -1)
            return null;
        return resolvedString.substring(deb, end);
    }

    protected static String getRatType(String resolvedString) {
        if (resolvedString == null)
            return null;
        int delimiterLength = SEP.length();
        // Returns everything after the last "//", or null when there is none or the string ends
        // with it. For example, "a//b//c" gives "c".
        int deb = resolvedString.lastIndexOf(SEP);
        if (deb == -1)
            return null;

        deb += delimiterLength;
        if (deb == resolvedString.length())
            return null;

        return resolvedString.substring(deb);
    }

    /**
     * Calculate the encoding necessary to store the resolved CLID and eventually the APN.
     * 
     * @param clid
     *            the resolved clid
     * @param apn
     *            the resolved apn
     * @return the string-encoded representation of the CLID and optionally the APN, that can be transformed back into
     *         the clid via {@link #getClid(String)} and into the apn via {@link #getApn(String)} methods.
     */
    protected static String getResolved(String clid, String apn) {
        // Always writes both separators, so getClid and getApn can find them. For example, ("123",
        // null) gives "123////", and (null, "web") gives "//web//", for which getClid returns
        // null.
        StringBuffer sb = new StringBuffer(20);
        if (clid != null)
            sb.append(clid);
        sb.append(SEP);
        if (apn != null)
            sb.append(apn);
        sb.append(SEP);
        return sb.toString();
    }

    /**
     * Calculate the encoding necessary to store the resolved CLID and eventually the APN.
     * 
     * @param clid
     *            the resolved clid
     * @param apn
     *            the resolved apn
     * @return the string-encoded representation of the CLID and optionally the APN, that can be transformed back into
     *         the clid via {@link #getClid(String)} and into the apn via {@link #getApn(String)} methods.
     */
    protected static String getResolved(String clid, String apn, String nasId, String ratType, String nasIp, String bsId) {
        // Writes the six fields in the order clid, apn, nasId, ratType, nasIp, bsId, with five
        // separators and none after the last, so null fields become empty. For example, ("1",
        // null, "n", "6", "ip", null) gives "1////n//6//ip//".
        StringBuffer sb = new StringBuffer(20);
        if (clid != null) {
            sb.append(clid);
        }
        sb.append(SEP);
        if (apn != null) {
            sb.append(apn);
        }
        sb.append(SEP);
        if (nasId != null) {
            sb.append(nasId);
        }
        sb.append(SEP);
        if (ratType != null) {
            sb.append(ratType);
        }
        sb.append(SEP);
        if (nasIp != null) {
            sb.append(nasIp);
        }
        sb.append(SEP);
        if (bsId != null) {
            sb.append(bsId);
        }
        return sb.toString();
    }

    private void initPartnersFilters(String propValue) throws ProxyletException {
        // Builds a fresh pool and assigns partners only at the end, so any exception leaves the
        // previous pool in use; an empty property yields an empty pool.
        RegexpPool rePool = new RegexpPool();

        int lineNo = 0;
        int nbPartners = 0;

        if (propValue.length() > 0) {
            try {
                // Each trimmed line is one pattern; blank lines and lines starting with "#" are
                // skipped but still counted in lineNo.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(propValue.getBytes("ascii")));
                String line;
                lineNo = 0;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (!line.startsWith("#") && !line.equals("")) {
                        if (ctx.isLogEnabled()) {
                            ctx.log(this.toString() + " : Adding trusted partner " + line);
                        }
                        // Lowercased and IPv6-formatted the same way accept formats the request
                        // URL.
                        line = IPv6Utils.formartIPv6Url(line.toLowerCase());
                        // A line that already matches an earlier pattern is rejected as a
                        // duplicate, which fails the whole list.
                        if (rePool.match(line) != null) {
                            throw new ProxyletException(this.toString() + " : trusted partner already defined (line=" + lineNo
                                    + "): " + line);
                        }
                        rePool.add(line, RESOLVED);
                        nbPartners++;
                    }
                    // Zero-based, so an error on the first line leaves the line number out of the
                    // IOException and REException messages.
                    lineNo++;
                }
            } catch (IOException ioEx) {
                String msg = "Bad content found in trusted partners property";
                if (lineNo > 0)
                    msg += "(line " + lineNo + ')';
                throw new ProxyletException(msg, ioEx);
            } catch (REException re) {
                String msg = "Bad content found in trusted partners property";
                if (lineNo > 0)
                    msg += "(line " + lineNo + ')';
                throw new ProxyletException(msg, re);
            }
        }
        this.partners = rePool;
    }

    public boolean isWhiltelistSwitch() {
        return whiltelistSwitch;
    }

    public void setWhiltelistSwitch(boolean whiltelistSwitch) {
        this.whiltelistSwitch = whiltelistSwitch;
    }

    public String getWhiltelist() {
        return whiltelist;
    }

    public void setWhiltelist(String whiltelist) {
        this.whiltelist = whiltelist;
    }

    public RegexpPool getPartners() {
        return partners;
    }

    public void setPartners(RegexpPool partners) {
        this.partners = partners;
    }

    /**
     * Counters read by getCounters and cleared by commandEvent; atomic so that concurrent updates
     * from request handling are not lost.
     */
    private AtomicInteger totalRequests = new AtomicInteger();

    private AtomicInteger anonymousRequests = new AtomicInteger();

    private AtomicInteger misnumberedRequests = new AtomicInteger();

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 1;
    }

    /**
     * Returns the total, anonymous and misnumbered counts, then the anonymous and misnumbered
     * shares in hundredths of a percent; for example, 25 anonymous out of 200 gives 1250. With no
     * requests, both shares stay 0.
     */
    public int[] getCounters() {
        int[] newCounters = new int[5];
        float total = totalRequests.floatValue();
        float anonymous = anonymousRequests.floatValue();
        float misnumbered = misnumberedRequests.floatValue();

        newCounters[0] = (int) total;
        newCounters[1] = (int) anonymous;
        newCounters[2] = (int) misnumbered;

        if (total != 0) {
            newCounters[3] = (int) ((anonymous / total) * 10000);
            newCounters[4] = (int) ((misnumbered / total) * 10000);
        }
        return newCounters;
    }

    /**
     * Command id that resets all three counters.
     */
    private static final int OPTIONS_RESET_COUNTERS = 0;

    public void commandEvent(CommandEvent event) {
        ctx.debug("ClidResolverProxylet: Received command " + event.getCommandId());
        // Any other command id is ignored.
        switch (event.getCommandId()) {
            case OPTIONS_RESET_COUNTERS:
                totalRequests.set(0);
                anonymousRequests.set(0);
                misnumberedRequests.set(0);
                break;
            default:
                break;
        }
    }
}

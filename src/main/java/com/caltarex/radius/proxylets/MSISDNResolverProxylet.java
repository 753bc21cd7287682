/*
 * Keeps a database mapping from a subscriber's IPv4 or IPv6 address to a record holding its phone
 * number, APN, NAS identity, RAT type and optionally a session id and BSID, driven by RADIUS
 * accounting requests. accept decides whether a request is handled. doRequest then reads the
 * attributes, normalises the phone number and, for start and interim updates, replaces any old
 * mapping (killing the sessions on that address) before storing the new one. Stop requests delete
 * the mapping and kill the session, unless a 3GPP2 Session-Continue value of 1 makes doRequest
 * store the mapping again instead. The serializer, lifetime, country code and init flag are
 * static, so every instance shares them and a config reload replaces them for all; until init
 * completes, accept returns 3 for every request.
 */
package com.caltarex.radius.proxylets;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.utils.Charset;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.proxylet.mgmt.Monitorable;
import com.caltarex.proxylet.radius.RadiusAttribute;
import com.caltarex.proxylet.radius.VendorSpecificAttribute;
import com.caltarex.proxylet.radius.acct.AccountingRequest;
import com.caltarex.proxylet.radius.acct.AccountingRequestProxylet;
import com.caltarex.radius.processes.KillUser;
import com.caltarex.radius.utils.DbaseSerializable;
import com.caltarex.radius.utils.DbaseSerializer;
import com.caltarex.radius.utils.RadiusVendorUtils;
import com.caltarex.utils.PhoneNumberFormat;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This proxylet maps the MSISDN to the IP address of a Radius Accounting
 * Request.
 */
public class MSISDNResolverProxylet
        implements AccountingRequestProxylet, ProxyletConfigListener, Monitorable {

    /*
     * Monitor
     */

    private int total_start_request;
    /**
     * Incremented once per start or interim request after both address branches run, even when a
     * store logged a failure, since store catches its own errors.
     */
    private int succ_start_request;
    /**
     * Counts every stop request, including ones later ignored because of a session id mismatch.
     */
    private int total_stop_request;
    /**
     * Counts stop requests that either stored the mapping again under Session-Continue=1 or
     * finished the delete path without an exception; a session id mismatch leaves it unchanged.
     */
    private int succ_stop_request;
    /**
     * Lock object for the four counters: every increment in doRequest and the reset in
     * commandEvent synchronize on it.
     */
    private Object count = new Object();
    /**
     * Used here only for reads in getClidApnSet; writes and deletes go through serializer instead.
     */
    private FastCache fastCache;

    @Override
    public int getMajorVersion() {
        return 3;
    }

    @Override
    public int getMinorVersion() {
        return 2;
    }

    @Override
    public int[] getCounters() {
        // The array order is fixed: start/interim total, start/interim successes, stop total, stop
        // successes. The values are read without taking the count lock.
        int[] statsArr = new int[4];
        statsArr[0] = total_start_request;
        statsArr[1] = succ_start_request;
        statsArr[2] = total_stop_request;
        statsArr[3] = succ_stop_request;
        return statsArr;
    }

    @Override
    public void commandEvent(CommandEvent evt) {
        // command 0 resets the counters
        if (evt.getCommandId() == 0) {
            // Held so that a reset cannot interleave with an increment in doRequest.
            synchronized (count) {
                total_start_request = 0;
                succ_start_request = 0;
                total_stop_request = 0;
                succ_stop_request = 0;
            }
        }
    }

    /**
     * 3600 * 24 = 86400, the lifetime passed to the serializer when msisdnResolver.maxLifeTime is
     * not set.
     */
    private final static int DEFAULT_MAX_MAPPING_LIFE = 3600 * 24;
    /**
     * Passed both to the serializer and to fastCache lookups, so reads and writes address the same
     * stored mappings.
     */
    private final static int DBASE_ID = 40;
    private static final int VENDOR_ID_3GPP = 10415;
    private static final int VENDOR_ID_3GPP2 = 5535;
    /**
     * Vendor type looked up inside the 3GPP2 VSA on stop requests; a value of 1 keeps the mapping
     * instead of deleting it.
     */
    private static final int SESSION_CONTINUE_ID = 48;
    /**
     * Vendor type inside the 3GPP VSA whose first value byte indexes ratTypes.
     */
    private static final int VENDOR_ID_RAT_TYPE = 21;
    private static final int BSID_3GPP2 = 10; // BSID
    /**
     * Seven entries, so valid indexes run from 0 to 6; doRequest checks the bound before indexing.
     */
    private final String ratTypes[] = new String[] {"Reserved", "UTRAN", "GERAN", "WLAN", "GAN", "HSPA Evolution", "NULL"};

    /**
     * Request attribute name under which doRequest attaches the internationalized clid, or the
     * unchanged clid when conversion failed.
     */
    private static final String NX_ATTRIBUTE_INTERNATIONALIZED_CLID = "NX_INTERNATIONALIZED_CLID";

    /**
     * Sentinel that writeToDbase writes for absent fields and that readFromDbase turns back into
     * null; a real value equal to this text also reads back as null.
     */
    private static final String NULL = "NULL";

    /**
     * Static, so it holds whatever the instance that last ran init read; used when the serializer
     * is built.
     */
    private static int maxMappingLifetime;
    /**
     * Country code passed to PhoneNumberFormat.toInternational; defaults to FR.
     */
    private static String localCountryCode;

    /**
     * Cleared at the start of each init and set once configuration is read, so accept returns 3
     * while a reload runs; an exception in init leaves it false.
     */
    protected static boolean init = false;
    /**
     * Shared by all instances and rebuilt on every init; it stays null if its first construction
     * fails.
     */
    protected static DbaseSerializer serializer;
    protected ProxyletConfig cnf;
    protected ProxyletContext ctx;
    /**
     * Chooses accept's result for handled requests: 2 when true, 1 when false.
     */
    protected boolean doBlock = true;
    /**
     * When true, stored records carry the Acct-Session-Id, and stop requests only delete a mapping
     * whose stored session id matches.
     */
    private boolean recordSessionSwitch = false;

    /**
     * Returns the shared serializer, which is null until init has built one.
     */
    public static DbaseSerializer getDbaseSerializer() {
        return serializer;
    }
    
    public String getProxyletInfo() {
        return "MSISDN Resolver proxylet";
    }

    /**
     * Creates the cache, runs the shared init and only then registers with the monitor. A
     * FastCache failure is printed and leaves fastCache null, so later lookups in getClidApnSet
     * fail into its catch.
     */
    public void init(ProxyletConfig cnf) {
        this.cnf = cnf;
        try {
            fastCache = new FastCache();
        } catch (FastCacheException e) {
            e.printStackTrace();
        }
        RadiusVendorUtils utils = new RadiusVendorUtils();
        utils.init(cnf);
        // Passing false registers this object as a config listener; reloads pass true, so the
        // listener is added only once.
        init(cnf, false);
        this.cnf.getProxyletContext().getMonitor().registerMonitorable(this);
    }

    /**
     * Reads the three parameters and rebuilds the serializer. init_serializer logs its own
     * database and I/O errors, so init becomes true even when no new serializer was built.
     */
    private void init(ProxyletConfig cnf, boolean config) {
        try {
            init = false;
            ctx = cnf.getProxyletContext();

            maxMappingLifetime = cnf.getIntParameter("msisdnResolver.maxLifeTime", DEFAULT_MAX_MAPPING_LIFE);
            localCountryCode = cnf.getStringParameter("msisdnResolver.localCountryCode", "FR");
            recordSessionSwitch = cnf.getBooleanParameter("msisdnResolver.sessionSwitch", false);
            init_serializer();
            if (!config) {
                // listen to proxylet config
                cnf.registerProxyletConfigListener(this);
            }
            init = true;
            if (ctx.isLogEnabled())
                ctx.log("MSISDN Resolver proxylet initialized,recordSessionSwitch=" + recordSessionSwitch);
        } catch (Exception e) {
            ctx.warn("error initializing " + getProxyletInfo(), e);
        }
    }

    /**
     * Runs init again with the new configuration; later requests use the new lifetime, country
     * code, session switch and serializer.
     */
    public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
        if (ctx.isLogEnabled())
            ctx.log("MSISDN Resolver config modified : reloading config");
        init(event.getProxyletConfig(), true);

    }

    public void destroy() {

    }

    /**
     * Reads the raw record for ip from fastCache and decodes it. It returns null when the lookup
     * or the stream setup throws, but if decoding fails after the object was created, that object
     * is still returned with whatever fields were read.
     */
    private ClidApnSet getClidApnSet(String ip) {
        ClidApnSet clidApnSet = null;
        try {
            // The key is the address text converted to bytes, the same text that
            // serializer.serialize uses as its key.
            byte[] data = fastCache.get(DBASE_ID, Charset.makeBytes(ip));
            DataInput input = new DataInputStream(new ByteArrayInputStream(data));
            clidApnSet = new ClidApnSet();
            clidApnSet.readFromDbase(input);
        } catch (Exception e) {
            ctx.log("MSISDNResolverProxylet can not get clid by ip: " + ip);
        }
        return clidApnSet;
    }

    /**
     * Example: an interim update (3) with no clid returns 3, while a stop (2) with no clid still
     * reaches the last line and returns 2 while doBlock is true.
     */
    public int accept(AccountingRequest req) {
        if (!init)
            return 3;
        // get accounting status type
        RadiusAttribute type = req.getRadiusAttribute(40);
        // Without Acct-Status-Type the request is refused before any other attribute is read.
        if (type == null) {
            ctx.warn("accounting status type not found");
            return 3;
        }
        String clid = RadiusVendorUtils.getMsisdn(req);

        int t = type.getValueAsInt();
        // without a clid only stop requests are handled
        if (clid == null && t != 2)
            return 3;

        return !doBlock ? 1 : 2;
    }

    /**
     * Scans each value of the 3GPP2 VSA and returns the text of the first value with vendor type
     * 10; it returns null when the VSA or such a value is absent.
     */
    private String getBSID(AccountingRequest req) {
        String bsidStr = null;
        VendorSpecificAttribute vsa = req.getVendorSpecificAttribute(VENDOR_ID_3GPP2);
        if (vsa != null) {
            int valueSize = vsa.getValueSize();
            for (int i = 0; i < valueSize; i++) {
                byte[] value = vsa.getValue(i);
                if (VendorSpecificAttribute.getVendorType(value) == BSID_3GPP2) {
                    return RadiusAttribute.convertValueToText(VendorSpecificAttribute.getVendorValue(value));
                }
            }
        }

        return bsidStr;
    }

    /**
     * Relies on accept having passed the request, since attribute 40 is read without a null check.
     * The per-address work runs once for the IPv4 address and once for the IPv6 address, and an
     * empty string marks an address that is absent. Every path returns 3.
     */
    public int doRequest(AccountingRequest req) {
        // Stays empty when Framed-IP-Address is missing, which skips every IPv4 branch below.
        String ip = "";
        int type = req.getRadiusAttribute(40).getValueAsInt(); // Acct-Status-Type
        RadiusAttribute framedIP = req.getRadiusAttribute(8); // Framed-IP-Address
        RadiusAttribute calledStationId = req.getRadiusAttribute(30); // Called-Station-Id
        String sessionId = null;
        // Filled only when both Framed-Interface-Id and Framed-IPv6-Prefix are present and the
        // conversion succeeds.
        String ipv6Address = "";
        if (framedIP != null) {
            ip = framedIP.getValueAsAddress();
        }
        // Check if we have the MSISDN info in the accounting request
        String clid = RadiusVendorUtils.getMsisdn(req);
        String apn = null;
        if (calledStationId != null) {
            apn = calledStationId.getValueAsText();
        }

        RadiusAttribute nasIdentifier = req.getRadiusAttribute(32); // NAS-Identifier
        String nasid = nasIdentifier != null ? nasIdentifier.getValueAsText() : null;
        RadiusAttribute nasIP = req.getRadiusAttribute(4); // NAS-IP-Address
        String nasip = nasIP != null ? nasIP.getValueAsAddress() : null;

        ctx.debug("get nasIp=" + nasip);

        // Check if we have the RatType from 3GPP VSA
        String ratType = RadiusVendorUtils.getRatType(req);
        VendorSpecificAttribute vsa = req.getVendorSpecificAttribute(VENDOR_ID_3GPP);
        if (vsa != null) {
            int valueSize = vsa.getValueSize();
            for (int i = 0; i < valueSize; i++) {
                byte[] value = vsa.getValue(i);
                if (VendorSpecificAttribute.getVendorType(value) == VENDOR_ID_RAT_TYPE) {
                    // Only the first value byte is used as an index into ratTypes. For example, 3
                    // gives "WLAN". An empty value, or values of 7 or more, keep the rat type from getRatType.
                    byte[] ratValue = VendorSpecificAttribute.getVendorValue(value);
                    if (ratValue.length > 0 && (ratValue[0] & 0xff) < ratTypes.length)
                        ratType = ratTypes[ratValue[0] & 0xff];
                }
            }
        }

        RadiusAttribute sessionIdAttr = req.getRadiusAttribute(44); // Acct-Session-Id
        if (sessionIdAttr != null) {
            sessionId = sessionIdAttr.getValueAsText();
        } else if (ctx.isDebugEnabled())
            ctx.debug("MSISDNResolverProxylet - Acct-Session-Id not found");

        if (ctx.isDebugEnabled())
            ctx.debug("MSISDNResolverProxylet - get sessionId=" + sessionId + ", type=" + type);

        String bsId = getBSID(req);
        if (ctx.isDebugEnabled())
            ctx.debug("MSISDNResolverProxylet - get bsId=" + bsId);

        // The internationalized number replaces clid, so the stored records, events and session
        // kills below all use it; a number that cannot be converted is kept as received.
        if (clid != null) {
            String intMsisdn = PhoneNumberFormat.toInternational(localCountryCode, clid);
            if (ctx.isDebugEnabled())
                ctx.debug("internationalized msisdn=" + intMsisdn);
            if (intMsisdn == null) {
                if (ctx.isDebugEnabled())
                    ctx.debug("msisdn " + clid + " could not be internationalized:not modified");
            } else {
                clid = intMsisdn;
            }
            req.setAttribute(NX_ATTRIBUTE_INTERNATIONALIZED_CLID, clid);
        } else if (ctx.isWarnEnabled()) {
            ctx.warn("clid == null && type = " + type);
        }

		// Errors here are only logged. If the conversion itself throws, ipv6Address stays empty
		// and the request is handled for IPv4 only.
		try {
			RadiusAttribute framedInterfaceIdAttr = req.getRadiusAttribute(96); // Framed-Interface-Id
			RadiusAttribute framedIPv6PrefixAttr = req.getRadiusAttribute(97); // Framed-IPv6-Prefix
			if ((framedInterfaceIdAttr != null) && (framedIPv6PrefixAttr != null)) {
				ctx.debug(getProxyletInfo() + " framedIPv6Prefix = " + framedIPv6PrefixAttr.toString());
				ctx.debug(getProxyletInfo() + " framedInterfaceId = " + framedInterfaceIdAttr.toString());
				ipv6Address = RadiusAttribute.convertValueToIpv6prefix(framedIPv6PrefixAttr.getValue(),
						framedInterfaceIdAttr.getValue());
				if (ctx.isDebugEnabled() && (ipv6Address.length() > 0)) {
					ctx.debug(getProxyletInfo() + " framedIPv6Prefix = " + framedIPv6PrefixAttr.getValueAsIpv6prefix());
					ctx.debug(getProxyletInfo() + " framedInterfaceId = "
							+ framedInterfaceIdAttr.getValueAsInterfaceId());
					ctx.debug(getProxyletInfo() + " ipv6 Address = " + ipv6Address);
				}
			}
		} catch (Exception e) {
			ctx.warn(getProxyletInfo() + " error while compose ipv6", e);
		}

        // Values follow Acct-Status-Type: 1 is start, 2 is stop and 3 is interim update. Start and
        // interim both replace the mapping.
        switch (type) {
            case 1 : // start
            // fall through
            case 3 : // interim update
                // Interim updates count in the start totals too.
                synchronized (count) {
                    total_start_request++;
                }
                // An existing record for this address belongs to an earlier session, so it is
                // removed and every session on the address is killed before the new mapping is
                // stored.
                if (ip.length() > 0) {
                    if (getClidApnSet(ip) != null) {
                        try {
                            // A null value deletes the key.
                            serializer.serialize(ip, null);
                            if (ctx.isDebugEnabled())
                                ctx.debug("deleted ip/clid mapping for " + ip);
                            // kill user
                            long startTime = System.currentTimeMillis();
                            KillUser.killSession("all", ip);
                            // Elapsed milliseconds. Example: 1500 ms logs a notice when trace
                            // level 5 is on and otherwise falls through to the debug check at
                            // level 7; 200 ms is only ever logged at debug.
                            long endTime = System.currentTimeMillis() - startTime;
                            if (1000L < endTime && Traces.pxlet.isEnabled(5))
                                Traces.pxlet.logNotice("Spent " + endTime + " ms at KillUser.killSession");
                            else if (Traces.pxlet.isEnabled(7))
                                Traces.pxlet.logDebug("Spent " + endTime + " ms at KillUser.killSession");
                            if (ctx.isDebugEnabled())
                                ctx.debug("killed user for ip " + ip + "/" + "all");
                        } catch (Exception e) {
                            // A failed delete or kill is only logged at debug level, and the new
                            // mapping is still stored.
                            if (ctx.isDebugEnabled())
                                ctx.debug("error while deleting clid/ip mapping", e);
                        }
                    }

                    // store clid
                    if (this.recordSessionSwitch)
                        store(ip, clid, apn, nasid, nasip, ratType, type, sessionId, bsId);
                    else
                        store(ip, clid, apn, nasid, nasip, ratType, type, bsId);
                }

                // Same replace-and-store sequence keyed on the composed IPv6 address, run
                // independently of the IPv4 branch.
                if (ipv6Address.length() > 0) {
                    if (getClidApnSet(ipv6Address) != null) {
                        try {
                            serializer.serialize(ipv6Address, null);
                            if (ctx.isDebugEnabled())
                                ctx.debug("deleted ip/clid mapping for " + ipv6Address);
                            // kill user
                            long startTime = System.currentTimeMillis();
                            KillUser.killSession("all", ipv6Address);
                            long endTime = System.currentTimeMillis() - startTime;
                            if (1000L < endTime && Traces.pxlet.isEnabled(5))
                                Traces.pxlet.logNotice("Spent " + endTime + " ms at KillUser.killSession");
                            else if (Traces.pxlet.isEnabled(7))
                                Traces.pxlet.logDebug("Spent " + endTime + " ms at KillUser.killSession");
                            if (ctx.isDebugEnabled())
                                ctx.debug("killed user for ip " + ipv6Address + "/" + "all");
                        } catch (Exception e) {
                            if (ctx.isDebugEnabled())
                                ctx.debug("error while deleting clid/ip mapping", e);
                        }
                    }

                    // store clid
                    if (this.recordSessionSwitch)
                        store(ipv6Address, clid, apn, nasid, nasip, ratType, type, sessionId, bsId);
                    else
                        store(ipv6Address, clid, apn, nasid, nasip, ratType, type, bsId);
                }
                synchronized (count) {
                    succ_start_request++;
                }
                break;
            case 2 : // stop
                synchronized (count) {
                    total_stop_request++;
                }
                // Check if 3GPP2 Session-Continue VSA is set
                VendorSpecificAttribute vsa3gpp2 = req.getVendorSpecificAttribute(VENDOR_ID_3GPP2);
                // The first value with vendor type 48 equal to 1 ends processing here. The mapping
                // is written again instead of deleted, no session is killed and the stop counts as
                // a success.
                if (vsa3gpp2 != null) {
                    int valueSize = vsa3gpp2.getValueSize();
                    for (int i = 0; i < valueSize; i++) {
                        byte[] value = vsa3gpp2.getValue(i);
                        if (VendorSpecificAttribute.getVendorType(value) == SESSION_CONTINUE_ID) {
                            int sessionContinue = RadiusAttribute.convertValueToInt(VendorSpecificAttribute.getVendorValue(value));
                            if (sessionContinue == 1) {
                                if (ctx.isDebugEnabled())
                                    ctx.debug("received acct stop request with Session-Continue=1");

                                // Check if recordsessionSwitch enabled.
                                // If yes, store the session-id also
                                if (this.recordSessionSwitch) {
                                    // store clid
                                    if (ip.length() > 0)
                                        store(ip, clid, apn, nasid, nasip, ratType, type, sessionId, bsId);
                                    if (ipv6Address.length() > 0)
                                        store(ipv6Address, clid, apn, nasid, nasip, ratType, type, sessionId, bsId);
                                } else {
                                    // store clid
                                    if (ip.length() > 0)
                                        store(ip, clid, apn, nasid, nasip, ratType, type, bsId);
                                    if (ipv6Address.length() > 0)
                                        store(ipv6Address, clid, apn, nasid, nasip, ratType, type, bsId);
                                }

                                synchronized (count) {
                                    succ_stop_request++;
                                }
                                return 3;
                            }
                        }
                    }
                }

                // One try covers both addresses, so an exception on the IPv4 side also skips the
                // IPv6 side and the success count.
                try {
                    if (ip.length() > 0) {
                        // matchSessionId returns false when sessionId is null or empty or no
                        // record exists, so with the switch on, such a stop leaves the mapping in
                        // place. The break exits the whole switch, which skips the IPv6 branch and
                        // the success count.
                        if (this.recordSessionSwitch && !matchSessionId(ip, sessionId)) {
                            if (ctx.isDebugEnabled())
                                ctx.debug("no match ip/sessionId for " + ip + "/" + sessionId);
                            break;
                        }
                        // delete clid/ip mapping
                        serializer.serialize(ip, null);
                        if (ctx.isDebugEnabled())
                            ctx.debug("deleted ip/clid mapping for " + ip + "/" + clid);
                        long startTime = System.currentTimeMillis();
                        // On stop the kill targets this clid, which can be null when the request
                        // carried no MSISDN, rather than "all" as on the start path.
                        KillUser.killSession(clid, ip);
                        long endTime = System.currentTimeMillis() - startTime;
                        if (1000L < endTime && Traces.pxlet.isEnabled(5))
                            Traces.pxlet.logNotice("Spent " + endTime + " ms at KillUser.killSession");
                        else if (Traces.pxlet.isEnabled(7))
                            Traces.pxlet.logDebug("Spent " + endTime + " ms at KillUser.killSession");
                        if (ctx.isDebugEnabled())
                            ctx.debug("killed user for ip/clid " + ip + "/" + clid);
                        // Fired only after the delete and the kill returned; it carries the stop
                        // type, and an exception before it skips the event.
                        cnf.getProxyletContext().fireProxyletContextEvent(new MSISDNEvent(this, ip, clid, apn, nasid, ratType, type), false);
                    }

                    if (ipv6Address.length() > 0) {
                        // A mismatch here still leaves the IPv4 deletion above in effect.
                        if (this.recordSessionSwitch && !matchSessionId(ipv6Address, sessionId)) {
                            if (ctx.isDebugEnabled())
                                ctx.debug("no match ip/sessionId for " + ipv6Address + "/" + sessionId);
                            break;
                        }

                        serializer.serialize(ipv6Address, null);
                        if (ctx.isDebugEnabled())
                            ctx.debug("deleted ip/clid mapping for " + ipv6Address + "/" + clid);
                        long startTime = System.currentTimeMillis();
                        KillUser.killSession(clid, ipv6Address);
                        long endTime = System.currentTimeMillis() - startTime;
                        if (1000L < endTime && Traces.pxlet.isEnabled(5))
                            Traces.pxlet.logNotice("Spent " + endTime + " ms at KillUser.killSession");
                        else if (Traces.pxlet.isEnabled(7))
                            Traces.pxlet.logDebug("Spent " + endTime + " ms at KillUser.killSession");
                        if (ctx.isDebugEnabled())
                            ctx.debug("killed user for ip/clid " + ipv6Address + "/" + clid);
                        cnf.getProxyletContext().fireProxyletContextEvent(new MSISDNEvent(this, ipv6Address, clid, apn, nasid, ratType, type), false);
                    }
                    synchronized (count) {
                        succ_stop_request++;
                    }
                } catch (Exception e) {
                    // Failures here are logged at warn level, while the start path logs its delete
                    // failures only at debug.
                    ctx.warn("error while deleting clid/ip mapping", e);
                }
                break;
            // Any other status type is logged, and the request still returns 3.
            default :
                ctx.warn("unknown accounting status type " + type);
                break;
        }
        return 3;
    }

    public ProxyletConfig getProxyletConfig() {
        return cnf;
    }

    /**
     * Sets which value accept returns for handled requests.
     */
    protected void doBlock(boolean doBlock) {
        this.doBlock = doBlock;
    }

    protected ProxyletContext getProxyletContext() {
        return cnf.getProxyletContext();
    }

    /**
     * Replaces the static serializer under this instance's lock, connecting to the gateway's
     * database address and port for DBASE_ID with maxMappingLifetime. On failure the error is
     * logged and the previous serializer, if any, stays in place.
     */
    private void init_serializer() {
        try {
            if (ctx.isDebugEnabled())
                ctx.debug("initing dbase connection");
            synchronized (this) {
                serializer = new DbaseSerializer(GWUtils.getDbaseAddress(), GWUtils.getDbasePort(), DBASE_ID, maxMappingLifetime, true, true);
            }
        } catch (DbaseException e) {
            ctx.warn("database error " + e.getStatus() + " : " + e.getString());
        } catch (IOException e) {
            ctx.warn("I/O error while creating database serializer " + e.getMessage());
        }

    }

    /**
     * Writes a record without a session id for the address, overwriting any earlier one, then
     * fires an MSISDNEvent. Errors are logged, not thrown, and the elapsed time is traced even
     * after a failure; the event carries neither nasip nor bsId.
     */
    private void store(String ip, String clid, String apn, String nasid, String nasip, String ratType, int type, String bsId) {
        long startTime = System.currentTimeMillis();
        try {
            ClidApnSet clidApnSet = new ClidApnSet(clid, apn, nasid, nasip, ratType);
            // A null bsId leaves both trailing slots out of the stored record.
            if (bsId != null) {
                clidApnSet.setBSID(bsId);
            }
            serializer.serialize(ip, clidApnSet);
            if (ctx.isDebugEnabled())
                ctx.debug("stored ip/clid/apn/nasid/nasip/rattype/bsid mapping for " + ip + "/" + clid + "/" + apn + "/" + nasid + "/" + nasip + "/" + ratType + "/" + bsId);
            // fire MSISDNEvent
            if (ctx.isDebugEnabled())
                ctx.debug("fire msisdn event");
            cnf.getProxyletContext().fireProxyletContextEvent(new MSISDNEvent(this, ip, clid, apn, nasid, ratType, type), false);
        } catch (Exception e) {
            ctx.warn("error while storing ip/clid mapping", e);
        }
        long endTime = System.currentTimeMillis() - startTime;
        if (1000L < endTime && Traces.pxlet.isEnabled(5))
            Traces.pxlet.logNotice("Spent " + endTime + " ms at MSISDNResolverProxylet.store");
        else if (Traces.pxlet.isEnabled(7))
            Traces.pxlet.logDebug("Spent " + endTime + " ms at MSISDNResolverProxylet.store");
    }

    /**
     * Same as the eight-argument store, but it keeps sessionId in the record, which matchSessionId
     * compares on later stops.
     */
    private void store(String ip, String clid, String apn, String nasid, String nasip, String ratType, int type, String sessionId, String bsId) {
        long startTime = System.currentTimeMillis();
        try {
            ClidApnSet clidApnSet = new ClidApnSet(clid, apn, nasid, nasip, ratType, sessionId);
            if (bsId != null) {
                clidApnSet.setBSID(bsId);
            }
            serializer.serialize(ip, clidApnSet);
            if (ctx.isDebugEnabled())
                ctx.debug("stored ip/clid/apn/nasid/nasip/rattype/sessionId/bsid mapping for " + ip + "/" + clid + "/" + apn + "/" + nasid + "/" + nasip + "/" + ratType + "/" + sessionId + "/" + bsId);
            // fire MSISDNEvent
            if (ctx.isDebugEnabled())
                ctx.debug("fire msisdn event");
            cnf.getProxyletContext().fireProxyletContextEvent(new MSISDNEvent(this, ip, clid, apn, nasid, ratType, type), false);
        } catch (Exception e) {
            ctx.warn("error while storing ip/clid mapping", e);
        }
        long endTime = System.currentTimeMillis() - startTime;
        if (1000L < endTime && Traces.pxlet.isEnabled(5))
            Traces.pxlet.logNotice("Spent " + endTime + " ms at MSISDNResolverProxylet.store");
        else if (Traces.pxlet.isEnabled(7))
            Traces.pxlet.logDebug("Spent " + endTime + " ms at MSISDNResolverProxylet.store");
    }

    /**
     * Decides whether a stop may delete the mapping for ip. Examples: stored abc with request abc
     * gives true; stored abc with request xyz gives false; no record, or a null or empty request
     * session id, gives false. Lookup errors are logged and count as no match.
     */
    private boolean matchSessionId(String ip, String sessionId) {
        boolean match = false;
        if (ip != null && sessionId != null && !"".equals(sessionId)) {
            try {
                ClidApnSet clidApnSet = getClidApnSet(ip);
                if (ctx.isDebugEnabled() && clidApnSet != null)
                    ctx.debug("MSISDNResolverProxylet - matchSessionId:" + clidApnSet.getClid() + "/" + clidApnSet.getSessionId());
                if (clidApnSet != null) {
                    if (clidApnSet.getSessionId() == null)
                        // records stored without a session id always match
                        match = true;
                    else
                        match = sessionId.equals(clidApnSet.getSessionId());
                }
            } catch (Exception e) {
                ctx.warn("error while get clidSet from fcdb, ip:" + ip);
            }
            return match;
        } else
            return match;
    }

    /**
     * Value stored per address. Its layout is five UTF strings (clid, apn, nasid, nasip, rattype)
     * followed by an optional session id and an optional BSID. Absent fields in the first five are
     * written as NULL so that positions stay fixed.
     */
    public static class ClidApnSet implements DbaseSerializable {

        private String clid;
        private String apn;
        private String nasid;
        private String nasip;
        private String rattype;
        private String sessionId;
        private String bsId;

        /**
         * Empty record that readFromDbase fills.
         */
        public ClidApnSet() {

        }

        /**
         * Leaves nasid, nasip, the session id and the BSID null, so the middle fields are written
         * as NULL and the trailing ones are omitted.
         */
        public ClidApnSet(String clid, String apn, String rattype) {
            this.clid = clid;
            this.apn = apn;
            this.rattype = rattype;
        }

        public ClidApnSet(String clid, String apn, String nasid, String nasip, String rattype) {
            this.clid = clid;
            this.apn = apn;
            this.nasid = nasid;
            this.nasip = nasip;
            this.rattype = rattype;
        }

        public ClidApnSet(String clid, String apn, String nasid, String nasip, String rattype, String sessionId) {
            this.clid = clid;
            this.apn = apn;
            this.nasid = nasid; // Radius Attribute 32
            this.nasip = nasip; // Radius Attribute 4
            this.rattype = rattype;
            this.sessionId = sessionId; // Radius Attribute 44
        }

        /**
         * Set after construction because only some requests carry a BSID.
         */
        public void setBSID(String bsId) {
            this.bsId = bsId;
        }

        /**
         * The clid is read outside the try, so a record too short to hold it fails with
         * IOException. A later field that cannot be read stays null, along with every field after
         * it.
         */
        public void readFromDbase(DataInput input) throws IOException {
            this.clid = input.readUTF();
            try {
                this.apn = input.readUTF();
                if (NULL.equals(apn)) {
                    this.apn = null;
                }
                this.nasid = input.readUTF();
                if (NULL.equals(nasid)) {
                    this.nasid = null;
                }
                this.nasip = input.readUTF();
                if (NULL.equals(nasip)) {
                    this.nasip = null;
                }
                this.rattype = input.readUTF();
                if (NULL.equals(rattype)) {
                    this.rattype = null;
                }
                // shorter records may end before the session id
                this.sessionId = input.readUTF();
                if (NULL.equals(sessionId)) {
                    this.sessionId = null;
                }

                this.bsId = input.readUTF();
                if (NULL.equals(bsId)) {
                    this.bsId = null;
                }
            } catch (IOException e) {
                // trailing fields are not written when they are null
            }
        }

        /**
         * Examples: session id s1 with no BSID writes six strings; no session id with BSID b1
         * writes NULL and then b1, which reads back as null and b1; neither writes five strings.
         * clid is written without a null check, so it must be non-null for writeUTF to succeed.
         */
        public void writeToDbase(DataOutput output) throws IOException {
            output.writeUTF(clid);
            if (apn != null) {
                output.writeUTF(apn);
            } else {
                output.writeUTF(NULL);
            }

            if (nasid != null) {
                output.writeUTF(nasid);
            } else {
                output.writeUTF(NULL);
            }

            if (nasip != null)
                output.writeUTF(nasip);
            else
                output.writeUTF(NULL);

            // An empty rat type is also stored as NULL, so it reads back as null rather than as an
            // empty string.
            if (rattype == null || rattype.length() == 0)
                output.writeUTF(NULL);
            else
                output.writeUTF(rattype);

            if (sessionId != null)
                output.writeUTF(sessionId);
            else if (bsId != null)
                // keep the session id slot so the bsid is read back in place
                output.writeUTF(NULL);

            if (bsId != null) {
                output.writeUTF(bsId);
            }
        }

        public String getClid() {
            return this.clid;
        }

        public String getApn() {
            return this.apn;
        }

        public String getNasid() {
            return this.nasid;
        }

        public String getNasip() {
            return nasip;
        }

        public String getRattype() {
            return rattype;
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getBsId() {
            return bsId;
        }
    }
}

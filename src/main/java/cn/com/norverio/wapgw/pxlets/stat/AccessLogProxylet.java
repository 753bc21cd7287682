/*
 * Builds one access-log line per HTTP exchange and keeps counters of SP error types, using the
 * shared "access" tracer and a LogObject fetched for each request. RequestFirst starts the record
 * and adds request body sizes. RequestLast records the content type, protocol and outgoing time.
 * First stores the response status, type, protocol, arrival time and NAT header, and adds body
 * sizes. Last writes the line on the final response chunk, or on abort, disconnect or timeout
 * events, then sorts the extended status code into one of five counters whose code lists come from
 * configuration. The log work runs only while the tracer is enabled at level 5.
 */
package cn.com.norverio.wapgw.pxlets.stat;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.HttpUtils;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;
import com.caltarex.proxylet.http.event.AbortEvent;
import com.caltarex.proxylet.http.event.DisconnectionEvent;
import com.caltarex.proxylet.http.event.ServiceTimeoutEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AccessLogProxylet
{
  /**
   * Name of a request attribute. When it is set, Last writes no line and updates no counter for
   * that exchange.
   */
  public static String NO_LOG = "x-cinfo-no-log";
  private static final Tracer tracer = TracerManager.getTracer("access");
  static {
    // Runs once at class load for the access tracer shared by all four proxylets.
    tracer.insertHeader(false);
  }
  
  public static class First extends LogProxylet implements StreamedHttpResponseProxylet {
    public void destroy() {}
    
    public String getProxyletInfo() {
      return "AccessLogProxylet$FirstAccessLogProxylet";
    }
    
    public int accept(HttpResponseProlog hrp, HttpHeaders hh)
    {
      return 7;
    }
    
    public int doResponseHeaders(HttpResponseProlog hrp, HttpHeaders hh) throws ProxyletException {
      Traces.pxlet.logDebug("AccessLogProxylet$First: doResponseHeaders");
      // The NAT header is read even when tracing is off. Last removes it from the response headers
      // whatever the trace level.
      String nat = hh.getHeader(LogProxylet.HEADERNAME_NATLOCALIP);
      if (AccessLogProxylet.tracer.isEnabled(5))
      {
        LogObject log = LogObject.getLogObject(hrp.getRequest());
        log.setSti(hrp.getStatus());
        log.setCti(hh.getContentType());
        log.setPri(hrp.getProtocol());
        
        log.setResponseIncomingTime(System.currentTimeMillis());
        
        log.setNatLocalIpAndPort(nat);
      }
      return 10000;
    }
    
    public void doResponseBody(HttpBody hb, boolean last) throws ProxyletException {
      Traces.pxlet.logDebug("AccessLogProxylet$First: doResponseBody");
      if (AccessLogProxylet.tracer.isEnabled(5)) {
        LogObject log = LogObject.getLogObject(hb.getResponse());
        

        // A 502 or 504 whose body text contains "Http Stack" is marked with extended code 705 on
        // the request.
        if (hb.getResponse().getProlog().getStatus() == 502)
        {
          if (hb.toString().indexOf("Http Stack") >= 0)
          {
            LogObject.setExtendStatusCode(hb.getRequest(), 705);
          }
        }
        


        if (hb.getResponse().getProlog().getStatus() == 504)
        {
          if (hb.toString().indexOf("Http Stack") >= 0)
          {
            LogObject.setExtendStatusCode(hb.getRequest(), 705);
          }
        }
        
        // This null guard covers only addLni. The status checks above do not use log.
        if (null == log) {
          return;
        }
        log.addLni(hb.getSize());
      }
    }
  }
  
  public static class Last extends LogProxylet implements StreamedHttpResponseProxylet, ProxyletEventListener { private ProxyletContext ctx;
    /**
     * Static, so every Last instance shares one set of counters, registered with the context
     * monitor in init.
     */
    private static SPResponseCodeControl spResponseCode = new SPResponseCodeControl();
    
    public void init(ProxyletConfig config) throws ProxyletException {
      ctx = config.getProxyletContext();
      config.getProxyletContext().getMonitor().registerMonitorable(spResponseCode);
      

      // ctx is set first because configCTWAPSPCounter and addParm report problems through it.
      configCTWAPSPCounter(config.getChangedParameters(), config);
      
      super.init(config);
    }
    



    public void configEvent(ProxyletConfigEvent event)
      throws ProxyletException
    {
      ProxyletConfig config = event.getProxyletConfig();
      


      // On reconfiguration only the parameters reported as changed are parsed again.
      configCTWAPSPCounter(config.getChangedParameters(), config);
      
      super.configEvent(event);
    }
    
    public void destroy() {}
    
    public String getProxyletInfo() {
      return "AccessLogProxylet$LastAccessLogProxylet";
    }
    
    public int accept(HttpResponseProlog hrp, HttpHeaders hh)
    {
      return 7;
    }
    
    public int doResponseHeaders(HttpResponseProlog hrp, HttpHeaders hh) throws ProxyletException {
      Traces.pxlet.logDebug("AccessLogProxylet$Last: doResponseHeaders");
      if (AccessLogProxylet.tracer.isEnabled(5))
      {
        LogObject log = LogObject.getLogObject(hrp.getRequest());
        log.setCto(hh.getContentType());
        log.pro = hrp.getProtocol();
      }
      // Removed in every case, even when tracing is off, so the NAT header does not leave in the
      // response.
      hh.removeHeader(LogProxylet.HEADERNAME_NATLOCALIP);
      return 10000;
    }
    
    /**
     * Every call counts one request in the total, then adds one to the counter of the first alarm
     * parameter, in order select0 to select4, whose list holds the code. For example, with select1
     * = 700,705 and select3 = 705, code 705 raises only counter two.
     */
    private void checkExtendStatusCode(int extendStatusCode)
    {
      int i = 0;
      spResponseCode.incrementReqsTotal();
      

      int find = 0;
      // Parameters with no stored list are skipped, and find stays 0 for them.
      for (i = 0; i < 5; i++)
      {
        ArrayList<Integer> list = counter_Alarm_List_Map.get(alarmParms[i].trim());
        

        if (list != null)
        {
          find = 0;
          for (int j = 0; j < list.size(); j++)
          {
            if (extendStatusCode == list.get(j).intValue())
            {
              find = 1;
              break;
            }
          }
        }
        


        if (find != 0) {
          break;
        }
      }
      
      // With no match the loop ends with i at 5, and only the total was raised.
      if (find == 0) return;
      switch (i) {
      case 0: 
        spResponseCode.incrementCounterOne();
        break;
      case 1: 
        spResponseCode.incrementCounterTwo();
        break;
      case 2: 
        spResponseCode.incrementCounterThree();
        break;
      case 3: 
        spResponseCode.incrementCounterFour();
        break;
      case 4: 
        spResponseCode.incrementCounterFive();
      }
    }
    
    protected static final String counter0 = "nm.wap.sp.error.type.select0";
    protected static final String counter1 = "nm.wap.sp.error.type.select1";
    protected static final String counter2 = "nm.wap.sp.error.type.select2";
    protected static final String counter3 = "nm.wap.sp.error.type.select3";
    protected static final String counter4 = "nm.wap.sp.error.type.select4";
    protected static final String[] alarmParms = { counter0, counter1, counter2, counter3, counter4 };
    


    /**
     * Maps each alarm parameter name to its parsed code list. Each list is replaced whole inside
     * the synchronized block in configCTWAPSPCounter.
     */
    protected static HashMap<String, ArrayList<Integer>> counter_Alarm_List_Map = new HashMap(10);
    
    /**
     * Each of the five alarm parameters that appears among the changed names is parsed from a
     * comma list into integers. A blank value yields an empty list. A list that differs from the
     * stored one resets that parameter's counter before it replaces the list.
     */
    private void configCTWAPSPCounter(String[] changedParms, ProxyletConfig config) {
      try {
        if ((changedParms == null) || (changedParms.length == 0)) {
          return;
        }
        
        // A copy is sorted because binarySearch needs sorted input, and the caller's array is left
        // in its order.
        String[] sortedChanged = new String[changedParms.length];
        System.arraycopy(changedParms, 0, sortedChanged, 0, changedParms.length);
        
        Arrays.sort(sortedChanged);
        for (int i = 0; i < 5; i++) {
          if (Arrays.binarySearch(sortedChanged, alarmParms[i].trim()) >= 0) {
            synchronized (counter_Alarm_List_Map) {
              String value = config.getStringParameter(alarmParms[i].trim(), "");
              ArrayList<Integer> list = new ArrayList();
              String[] codes;
              // A blank value leaves the list empty, so the counter matches no code.
              if (!value.trim().equals("")) {
                codes = value.split(",");
                for (int j = 0; j < codes.length; j++) {
                  addParm(codes[j], list);
                }
              }
              ArrayList<Integer> current = counter_Alarm_List_Map.get(alarmParms[i].trim());
              if (current == null)
              {
                counter_Alarm_List_Map.put(alarmParms[i].trim(), list);
              }
              else
              {
                // Both lists are sorted before comparing, so order does not matter. A change from
                // 705,706 to 706,705 keeps the counter, while 705 to 705,706 resets it.
                Integer[] currentCodes = current.toArray(new Integer[current.size()]);
                Integer[] newCodes = list.toArray(new Integer[list.size()]);
                
                Arrays.sort(currentCodes);
                Arrays.sort(newCodes);
                
                if (!Arrays.equals(currentCodes, newCodes))
                {
                  modfiyCounterCodes(i);
                  counter_Alarm_List_Map.put(alarmParms[i].trim(), list);
                }
              }
            }
          }
        }
      } catch (Exception e) {
        this.ctx.warn(e.getMessage(), e);
      }
    }
    

    /**
     * Each entry must be a bare integer for Integer.valueOf. For example, the value 700,x stores
     * [700, -2].
     */
    private void addParm(String parmStr, ArrayList<Integer> arrayList)
    {
      Integer number = null;
      try {
        number = Integer.valueOf(parmStr);
      } catch (Exception e) {
        this.ctx.debug(e.getMessage());
        // A failed parse still adds an entry, with the value -2, and logs the message at debug
        // level.
        number = Integer.valueOf(-2);
      }
      
      if ((number != null) && (arrayList != null))
      {
        arrayList.add(number);
      }
    }
    
    protected void modfiyCounterCodes(int i) {
      spResponseCode.resetCounter(i);
    }
    

    /**
     * The response is attached to the record on every chunk. Checking, writing the line and
     * counting happen only on the last chunk.
     */
    public void doResponseBody(HttpBody hb, boolean last)
      throws ProxyletException
    {
      Traces.pxlet.logDebug("AccessLogProxylet$Last: doResponseBody size:" + hb.getSize());
      
      if (AccessLogProxylet.tracer.isEnabled(5))
      {
        LogObject log = LogObject.getLogObject(hb.getResponse());
        
        if (null == log) {
          return;
        }
        log.setResponse(hb.getResponse(), false);
        // The length check applies only when the FullBody attribute is absent and the transfer is
        // not chunked. A positive Content-Length of 1000 against an lno of 800 sets
        // LOG_STATUS_CODE_SERVER_FAILED.
        if (last) {
          String fullbody = (String)hb.getResponse().getAttribute("FullBody");
          String te = hb.getResponse().getHeaders().getHeader("Transfer-Encoding");
          if ((fullbody == null) && 
            ((te == null) || (!"chunked".equalsIgnoreCase(te)))) {
            int length = hb.getResponse().getHeaders().getContentLength();
            if ((length > 0) && 
              (log.getLno() != length)) {
              log.setExtendStatusCode(LogObject.LOG_STATUS_CODE_SERVER_FAILED);
            }
          }
          
          // The line is written before the counters are updated, and only for requests without the
          // NO_LOG attribute.
          if (hb.getRequest().getAttribute(AccessLogProxylet.NO_LOG) == null)
          {
            AccessLogProxylet.tracer.logNotice(log.toString());
            checkExtendStatusCode(log.getExtendStatusCode());
          }
        }
      }
    }
    
    /**
     * Turns failure events into a synthesized status and extended code, sets them on the response
     * prolog, and logs the exchange as doResponseBody does. The defaults are the current status
     * and 799.
     */
    public void proxyletEvent(ProxyletEvent event) {
      Traces.pxlet.logDebug("AccessLogProxylet$Last: doProxyletEvent-" + event.toString());
      
      if (!AccessLogProxylet.tracer.isEnabled(5)) {
        return;
      }
      
      HttpResponse response = ((HttpResponse)event.getProxyletData()).getResponse();
      if (response == null)
      {
        return;
      }
      int statusCode = response.getProlog().getStatus();
      int extendStatusCode = 799;
      // A FlowControl source, matched past its first character, forces 502 but keeps the extended
      // code unless a later branch sets one.
      if (event.getSource().toString().indexOf("FlowControl") > 0)
      {
        statusCode = 502;
      }
      // AbortEvent gives 502/715. A client disconnect gives 503/716, a server disconnect 503/706,
      // and a service timeout 504/705. A disconnect that is neither client nor server keeps the
      // status and 799.
      if ((event instanceof AbortEvent)) {
        statusCode = 502;
        extendStatusCode = 715;
      }
      else if ((event instanceof DisconnectionEvent)) {
        DisconnectionEvent e = (DisconnectionEvent)event;
        if (e.clientDisconnected()) {
          statusCode = 503;
          extendStatusCode = 716;
        }
        else if (e.serverDisconnected()) {
          statusCode = 503;
          extendStatusCode = 706;
        }
      } else if ((event instanceof ServiceTimeoutEvent)) {
        statusCode = 504;
        extendStatusCode = 705;
      }
      
      // The reason phrase comes from HttpUtils and must match the new status.
      response.getProlog().setReason(HttpUtils.getHttpReason(statusCode));
      response.getProlog().setStatus(statusCode);
      LogObject log = LogObject.getLogObject(response);
      if (null == log) {
        return;
      }
      log.setSti(statusCode);
      log.setResponseIncomingTime(System.currentTimeMillis());
      log.setResponse(response, false);
      log.setExtendStatusCode(extendStatusCode);
      // The NAT value is taken from the header only if First has not already stored one.
      if ((log.nat_local_ip == null) || (log.nat_local_ip.length() == 0))
      {
        log.setNatLocalIpAndPort(response.getHeaders().getHeader(LogProxylet.HEADERNAME_NATLOCALIP));
      }
      
      if (response.getRequest().getAttribute(AccessLogProxylet.NO_LOG) == null)
      {
        AccessLogProxylet.tracer.logNotice(log.toString());
        checkExtendStatusCode(log.getExtendStatusCode());
      }
    }
  }
  
  /**
   * Unlike the other three, this class does not extend LogProxylet, and its init does nothing.
   */
  public static class RequestLast implements StreamedHttpRequestProxylet, ProxyletEventListener
  {
    private ProxyletContext ctx;
    
    public void init(ProxyletConfig config) throws ProxyletException {}
    
    public void destroy() {}
    
    public String getProxyletInfo() {
      return "AccessLogProxylet$RequestLastAccessLogProxylet";
    }
    

    public int accept(HttpRequestProlog hrp, HttpHeaders hh)
    {
      return 3;
    }
    
    public int doRequestHeaders(HttpRequestProlog hrp, HttpHeaders hh) throws ProxyletException {
      Traces.pxlet.logDebug("AccessLogProxylet$Last: doRequestHeaders");
      if (AccessLogProxylet.tracer.isEnabled(5))
      {
        LogObject log = LogObject.getLogObject(hrp.getRequest());
        
        log.setCto(hh.getContentType());
        
        log.pro = hrp.getProtocol();
      }
      return 10000;
    }
    
    public void doRequestBody(HttpBody hb, boolean last) throws ProxyletException {
      Traces.pxlet.logDebug("AccessLogProxylet$Last: doRequestBody");
      if (AccessLogProxylet.tracer.isEnabled(5))
      {
        LogObject log = LogObject.getLogObject(hb.getRequest());
        
        // Runs for every request body chunk, not only the last.
        log.setRequestOutgoingTime(System.currentTimeMillis());
      }
    }
    
    public void proxyletEvent(ProxyletEvent event) {}
  }
  
  /**
   * Starts the per-request record from the request in doFirstRequest, then adds request body sizes
   * chunk by chunk.
   */
  public static class RequestFirst extends LogProxylet implements StreamedHttpRequestProxylet
  {
    public void destroy() {}
    
    public String getProxyletInfo() {
      return "AccessLogProxylet$RequestFirstAccessLogProxylet";
    }
    

    public int accept(HttpRequestProlog hrp, HttpHeaders hh)
    {
      return 3;
    }
    
    public int doRequestHeaders(HttpRequestProlog hrp, HttpHeaders hh) throws ProxyletException {
      Traces.pxlet.logDebug("AccessLogProxylet$First: doRequestHeaders");
      if (AccessLogProxylet.tracer.isEnabled(5))
      {
        LogObject log = LogObject.getLogObject(hrp.getRequest());
        // The record for this request is filled from the request itself before the other stages
        // add to it.
        log.doFirstRequest(hrp.getRequest());
      }
      return 10000;
    }
    
    public void doRequestBody(HttpBody hb, boolean last) throws ProxyletException {
      Traces.pxlet.logDebug("AccessLogProxylet$First: doRequestBody");
      if (AccessLogProxylet.tracer.isEnabled(5)) {
        // Here the record is reached through the response's request, and a missing record skips
        // the size count.
        LogObject log = LogObject.getLogObject(hb.getResponse().getRequest());
        if (log == null) {
          return;
        }
        log.addReqLni(hb.getSize());
      }
    }
  }
}

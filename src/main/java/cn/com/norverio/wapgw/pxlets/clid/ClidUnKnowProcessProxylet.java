/*
 * Answers with 403 and an empty body to HTTP requests whose session has no caller id (remote id)
 * when the requested host is configured for rejection. config reads an enable flag and a
 * multi-line host list: a line "*" rejects every request without a clid, and other lines name
 * hosts that are compared after IPv6 formatting. It runs at init and again on each configuration
 * event, replacing the earlier values. accept selects requests only when the proxylet is enabled
 * and the session already holds the CLID_STATE attribute, and doRequestHeaders then applies the
 * check. The response-side methods do nothing.
 */
package cn.com.norverio.wapgw.pxlets.clid;

import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.proxylets.Constants;
import alcatel.tess.hometop.gateways.utils.IPv6Utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

/**
 * 
 * 检测request请求的remoteHost是否在配置的要拒绝的remoteHost列表里，如果配置有*，则拒绝所有的请求的host
 * 如果需要拒绝请求的host在列表里，当是无clid的请求时才会被禁止连接。
 * 
 **/


public class ClidUnKnowProcessProxylet  implements StreamedHttpRequestProxylet,
                                                   StreamedHttpResponseProxylet,
                                                   ProxyletConfigListener {
  private ProxyletContext ctx;
  private ProxyletConfig config;
  /**
   * Set by config to the class name, so it is null until init has run.
   */
  private String info;
  
  //是否有*，来表示全部拒绝
  private boolean isAllUnKnowClidRequestReject = false;
  //拒绝无clid的Server的列表
  private Vector rejectKnowHostV = new Vector();
  
  /**
   * 该proxylet是否工作
   */
  private boolean isEnabled = false;
  
	
	/* (non-Javadoc)
	 * @see com.caltarex.proxylet.ProxyletInfo#getProxyletInfo()
	 */
	public String getProxyletInfo() {
		return info;
	}
	
  /**
   * 初始化
   */
	public void init(ProxyletConfig config)
		throws ProxyletException {
		this.ctx = config.getProxyletContext();
		this.config(config);
		// config runs before registration, so the fields are filled before any change event can
		// arrive. this.config is assigned afterwards and is what destroy deregisters.
		config.registerProxyletConfigListener(this);
		this.config = config;
	}
	
	/* (non-Javadoc)
	 * @see com.caltarex.proxylet.event.ProxyletConfigListener#configEvent(com.caltarex.proxylet.event.ProxyletConfigEvent)
	 */
	public void configEvent(ProxyletConfigEvent ev) throws ProxyletException {
		this.config(ev.getProxyletConfig());
	}

  public int accept(HttpRequestProlog prolog, HttpHeaders hdrs) {

    if(!this.isEnabled){
    	return 0;
    }
    
    boolean resolved;

    // Only the presence of the attribute matters; its value is never read.
    if (((HttpSessionFacade) prolog.getSession()).getAttribute(Constants.CLID_STATE, false) != null) {
      resolved = true;
    }
    else {
      resolved = false;
    }

    if (resolved) {
      return 3;
    }
    else {
      return 0;
    }
  }

	public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers)
		throws ProxyletException {

		//获得clientClid
		String clientClid = prolog.getSession().getRemoteId();
		//获得clientHost
		String clientHost = prolog.getSession().getRemoteHost();
		//获得remote
		String remoteHost = prolog.getURL().getHost();
		
		//没clid的请求
		if(clientClid==null){
		  this.ctx.debug("ClidUnKnowProcessProxylet---check clid is null");
			if(this.isAllUnKnowClidRequestReject){
				//配置了所有URL并拒绝
				this.ctx.debug("ClidUnKnowProcessProxylet---all unknow clid host reject config.");
				this.doReject(prolog.getResponse());
		  this.ctx.log("reject all about this request, because clid is null and ClidUnKnowProcessProxylet on the context, remoteHost :"+remoteHost+", clientHost: "+clientHost);
				// doReject has already set status 403 and cleared the body of the session's
				// response before this code is returned.
				return 10005;
			}else if(rejectKnowHostV!=null&&rejectKnowHostV.size()>0&&remoteHost!=null){
				//检查远端host是否在要拒绝的列表里
				this.ctx.debug("ClidUnKnowProcessProxylet---start check remote host: "+remoteHost);
				for(int ii=0;ii<rejectKnowHostV.size();ii++){
					//获得要拒绝的远端URL地址
					String arrayRejectHost = (String)rejectKnowHostV.elementAt(ii);
					// Both sides pass through IPv6Utils.formatIpv6Host and are then compared
					// ignoring case; the first match rejects the request and ends the loop.
					if(IPv6Utils.formatIpv6Host(remoteHost).equalsIgnoreCase(IPv6Utils.formatIpv6Host(arrayRejectHost))){
						this.ctx.debug("ClidUnKnowProcessProxylet--- checked to reject is "+remoteHost);
						this.doReject(prolog.getResponse());
		  this.ctx.log("reject this request, because clid is null, ClidUnKnowProcessProxylet on the context and remoteHost is not allow: "+remoteHost+", clientHost:"+clientHost);
						return 10005;
					}
				}
			}
		}
		
		this.ctx.debug("ClidUnKnowProcessProxylet---check ok, so next proxylet");
	
		
		
		// Reached when the request has a clid, when its host is not listed, or when the list is
		// empty or the URL has no host.
		return 10000;
	}

  /* (non-Javadoc)
   * @see com.caltarex.proxylet.http.StreamedHttpRequestProxylet#doRequestBody(com.caltarex.proxylet.http.HttpBody, boolean)
   */
  public void doRequestBody(HttpBody hb, boolean isLastChunk)
    throws ProxyletException {
  }
  
	/* (non-Javadoc)
	 * @see com.caltarex.proxylet.Proxylet#destroy()
	 */
	public void destroy() {
		if (this.config != null)
			this.config.deregisterProxyletConfigListener(this);
		this.rejectKnowHostV.clear();
		this.rejectKnowHostV = null;
	}


	/**
	 * 配置信息载入
	 * @param config
	 * @throws ProxyletException
	 */
	protected void config(ProxyletConfig config)
	  throws ProxyletException {
    this.ctx.debug("ClidUnKnowProcessProxylet---config this proxylet");
  	
    // Defaults to false, so without this parameter accept selects no request.
    this.isEnabled = config.getBooleanParameter("ClidUnKnowProcessProxylet.isEnabled", false);
    this.ctx.debug("ClidUnKnowProcessProxylet---isEnabled is "+isEnabled);
  	
  	
		//get the config parameter value ,如果没有其值为""
		String rejectKnowHosts = config.getStringParameter("ClidUnKnowProcessProxylet.rejectKnowHosts","");
		//reset
		this.rejectKnowHostV.clear();
		//reset
		this.isAllUnKnowClidRequestReject = false;
		// Reads from a StringReader over the parameter string; the IOException branch is empty.
		try {
			BufferedReader in = null;
			String line;
			in = new BufferedReader(new StringReader(rejectKnowHosts));
			while((line=in.readLine())!=null){
				String item = line.trim();
				if(item.equalsIgnoreCase("")||item.startsWith("#")){	
					continue;
				}else{
					if(item.equalsIgnoreCase("*")){
						this.ctx.debug("ClidUnKnowProcessProxylet---config have *,so reject all");
						this.isAllUnKnowClidRequestReject = true;
						this.rejectKnowHostV.clear();
						break;	
					}else{
						this.rejectKnowHostV.addElement(item);
					}
				}
			}
			this.rejectKnowHostV.trimToSize();
		}catch(IOException ex){
			
		}
		this.info = this.getClass().getName();
	}

	/**
	 * 拒绝此请求
	 * @param res
	 */
	private void doReject(HttpResponse res){
		// 403
		// The server understood the request, but is refusing to fulfill it.
		res.getProlog().setStatus(403);
		// Clearing the content means the client gets the 403 status with no body.
		res.getBody().clearContent();
	}

  public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
    // The response side never selects, so doResponseHeaders and doResponseBody stay inert.
    return 0;
  }


  public void doResponseBody(HttpBody body, boolean last)
    throws ProxyletException {}


  public int doResponseHeaders(HttpResponseProlog prolog, HttpHeaders headers)
    throws ProxyletException {
    return 0;
  }

}

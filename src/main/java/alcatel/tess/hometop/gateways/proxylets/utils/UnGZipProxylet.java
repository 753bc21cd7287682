/*
 * Holds the header logic shared by the un-gzip and uncompress proxylets. It keeps a static list of
 * content types loaded from uncompress.content.type and checks that a response's type is in that
 * list and that its last encoding is gzip, compress or deflate. It can also remove that last
 * encoding from Content-Encoding. accept needs context set by an init before it runs, because it
 * calls context for debug checks.
 */
package alcatel.tess.hometop.gateways.proxylets.utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpHeaders;

/**
 * Common header handling for the uncompressing proxylets.
 */
public class UnGZipProxylet {

  public static final String GZIP = "gzip";
  public static final String COMPRESS = "compress";
  public static final String DEFLATE = "deflate";
  /**
   * The list is static, so the latest init or config change applies to every instance of every
   * subclass. It is empty until configured, which makes accept return false.
   */
  public static String[] contenttype = new String[0];

  /**
   * @see com.caltarex.proxylet.Proxylet#init(com.caltarex.proxylet.ProxyletConfig)
   */
  public void init(ProxyletConfig config) throws ProxyletException {
    context = config.getProxyletContext();
    String cts = config.getStringParameter("uncompress.content.type", null);
    if (cts != null)
      contenttype = cts.split(";");
  }

  /**
   * @return the info for this proxylet.
   */
  public String getProxyletInfo() {
    return info;
  }
 
  protected boolean accept(HttpHeaders headers) {
    String contentEncoding = headers.getHeader("Content-Encoding");

    if (context.isDebugEnabled()) {
      context.debug(info + ": content-encoding=" + contentEncoding); 
    }

    String contentType = headers.getHeader("Content-Type");
    
    if (context.isDebugEnabled()) {
        context.debug(info + ": content-type=" + contentType); 
    }

    if (contentEncoding == null) return false;
    if (contentType == null) return false;
    
    // Only the last token of Content-Encoding counts: "deflate, gzip" is tested as " gzip", which
    // is trimmed to "gzip".
    int p = contentEncoding.lastIndexOf(',');
    if (p != -1)
      contentEncoding = contentEncoding.substring(p + 1);

    // Parameters after the last semicolon are dropped: "text/html; charset=UTF-8" becomes
    // "text/html", which must then match a list entry, ignoring case.
    p = contentType.lastIndexOf(';');
    if (p!=-1)
      contentType = contentType.substring(0, p);

    return (typeNeedUnompress(contentType)) && (contentEncoding.trim().equalsIgnoreCase(GZIP) || contentEncoding.trim().equalsIgnoreCase(COMPRESS)  || contentEncoding.trim().equalsIgnoreCase(DEFLATE));
  }
    
  private boolean typeNeedUnompress(String contentType) {
	for (int i = 0; i < contenttype.length; i++) {
		if(contenttype[i].equalsIgnoreCase(contentType))
			return true;
	}
	return false;
}

protected void doResponseHeaders(HttpHeaders headers) throws ProxyletException {
    // Removes the last encoding token and puts back the rest: "deflate, gzip" leaves "deflate",
    // while a single token such as "gzip" removes the header entirely.
    String encoding = headers.removeHeader("Content-Encoding");
    if (encoding != null) {
      int comma = encoding.lastIndexOf(',');
      if (comma != -1) 
        headers.setHeader("Content-Encoding", encoding.substring(0, comma).trim());
    }
  }

  public void destroy() {
  }
   
  protected String info = getClass().getName();
  protected ProxyletContext context;

}

/*
 * Un-gzips streamed HTTP response bodies for the content types the base class accepts. accept
 * checks a session on/off switch and then the inherited header test, and doResponseHeaders strips
 * the last Content-Encoding token through the base class. doResponseBody runs once per body chunk
 * and keeps one GZIPInputStream per response in a response attribute, so gzip data split across
 * chunks decodes as a single stream. Each chunk is replaced by the bytes decoded so far, and
 * Content-Length is reset from the body size.
 */
package alcatel.tess.hometop.gateways.proxylets.utils;

import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class StreamedUnGZipProxylet extends UnGZipProxylet implements StreamedHttpResponseProxylet {

  public static final String STREAMED_UNGZIP_ONOFF = "STREAMED_UNGZIP_ONOFF";
  
  public static final String OFF = "OFF";

  /**
   * Declines when un-gzipping is switched off in the session.
   */
  public int accept (HttpResponseProlog prolog, HttpHeaders headers) {
    String onoff = (String) prolog.getSession().getAttribute(STREAMED_UNGZIP_ONOFF);
    if (OFF.equals(onoff))
      return 0;
    return accept(headers) ? 3 : 0;
  }
 	
  /**
   * @see com.caltarex.proxylet.http.StreamedHttpResponseProxylet#doResponseHeaders(com.caltarex.proxylet.http.HttpResponseProlog,com.caltarex.proxylet.http.HttpHeaders)
   */
  public int doResponseHeaders (HttpResponseProlog prolog, HttpHeaders headers) throws ProxyletException {
  	doResponseHeaders(headers);
    return 10000;
  }

  /**
   * @see com.caltarex.proxylet.http.StreamedHttpResponseProxylet#doResponseBody(com.caltarex.proxylet.http.HttpBody, boolean)
   */
  public void doResponseBody (HttpBody body, boolean finished) throws ProxyletException {
    if (context.isDebugEnabled()) {
      context.debug("Ready to un-gzip");
    }
    Object input = body.getResponse().getAttribute("GZIPInputStream");
    GZIPInputStream unzipIn = null;
    try {
      boolean existed = true;
      if (input == null) { 
        existed = false;            //indicates the gzip is first doResponsebody
      }
      // The first chunk wraps the body's input stream; later chunks pick up the stored decoder,
      // which keeps its position in the gzip stream.
      unzipIn = existed ? (GZIPInputStream)input : new GZIPInputStream(body.getInputStream());
      if (!existed) {
        body.getResponse().setAttribute("GZIPInputStream", unzipIn);
      }
      int nb = 0;
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buffer = new byte[1];
      // A new buffered wrapper is made on each call. An EOFException ends the loop on a non-final
      // chunk, meaning the data received so far is used up. On the final chunk it is rethrown,
      // signals truncated gzip data and lands in the IOException handler.
      BufferedInputStream bin = new BufferedInputStream(unzipIn,65536);
      while (true) {
    	  try {
              nb = bin.read(buffer, 0, 1);        
    	  }
    	  catch (EOFException eoe) {
			if (finished) {
    	    	throw eoe;
    		  }
    		  else break;
    	  }        
          if (nb == -1) break;
          if (nb == 1)
            data.write(buffer[0]);
      }
      body.clearContent();
      data.writeTo(body.getOutputStream());
      if (finished) {
          try {
            unzipIn.close();
          }
          catch (IOException e) {
          }
      }
      // Content-Length is set after each chunk from the body's current size, so it tracks the
      // decoded bytes held so far.
      body.getResponse().getHeaders().setHeader("Content-Length", String.valueOf(body.getResponse().getBody().getSize()));
    }
    catch (IOException e) {
      if (unzipIn != null) {
          try {
            unzipIn.close();
          }
          catch (IOException ioe) {
          }
      }
      // The exception is only logged; the Content-Encoding header removed in doResponseHeaders is
      // not put back here.
      context.log("IOException while performing gzip decompression, skiping...", e);
    }
  }

}

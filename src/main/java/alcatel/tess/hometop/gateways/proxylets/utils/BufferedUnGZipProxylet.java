/*
 * Decompresses a whole buffered gzip response body in place, reusing the header step and
 * acceptance test inherited from UnGZipProxylet.
 */
package alcatel.tess.hometop.gateways.proxylets.utils;

import alcatel.tess.hometop.gateways.utils.ByteBuffer;

import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class BufferedUnGZipProxylet extends UnGZipProxylet
  implements BufferedHttpResponseProxylet {

  public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
    // Maps the inherited header test to code 3, or to 0 to leave the response alone.
    return accept(headers) ? 3 : 0;
  }

  public int doResponse(HttpResponse rsp) 
    throws ProxyletException {
    if (context.isDebugEnabled())
      context.debug("Ready to un-gzip");
    // Headers are adjusted through the inherited step before the body is replaced.
    doResponseHeaders(rsp.getHeaders());
    HttpBody body = rsp.getBody();
    // The starting capacity guesses ten times the compressed size; a 2000-byte body starts at
    // 20000 bytes.
    ByteBuffer bb = new ByteBuffer(10 * body.getSize());
    GZIPInputStream gis = null;
    try {
      gis = new GZIPInputStream(body.getInputStream());
      while(bb.append(gis, bb.bufferSize(), true, true) != -1);
    }
    catch(IOException e) {
      String msg = "IOException while performing gzip decompression";
      context.log(msg, e);
      // The body stays as received, because setContent is reached only after the whole stream
      // decodes.
      throw new ProxyletException(msg);
    }
    finally {
      if (gis != null)
        try {gis.close();}catch(IOException e){}
    }
    body.setContent(bb.toByteArray(false), 0, bb.size(), false);
    return 10001;
  }
}

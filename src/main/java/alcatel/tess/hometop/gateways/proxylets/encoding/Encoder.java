package alcatel.tess.hometop.gateways.proxylets.encoding;

import com.caltarex.proxylet.http.HttpResponse;

/**
 * Rewrites a response toward dst_encoding; an implementation returns false to report a failed
 * conversion.
 */
interface Encoder {

  /** Try to encode the response in the specific encoding. */
  public boolean encode(HttpResponse response, EncodingInfo info, String dst_encoding);

}

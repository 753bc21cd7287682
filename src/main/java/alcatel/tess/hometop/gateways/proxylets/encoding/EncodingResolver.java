package alcatel.tess.hometop.gateways.proxylets.encoding;

import com.caltarex.proxylet.http.HttpResponse;

/**
 * Interface to be implemented by classes able to find the encoding
 * of a text document (can be part of a HTTP response).
 * The encoding of the document determines its charset.
 */
interface EncodingResolver {

  /**
   * Tries to find the encoding of the response's content body.
   */
  public EncodingInfo resolve(HttpResponse response);

}

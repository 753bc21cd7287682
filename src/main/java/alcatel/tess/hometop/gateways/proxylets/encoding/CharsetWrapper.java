package alcatel.tess.hometop.gateways.proxylets.encoding;

import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpResponse;

import java.nio.charset.Charset;

/**
 * Converts a response body from a charset that the platform Charset does not know (such as
 * a name given by jchardet) through the Java charsets.
 */
class CharsetWrapper {

  /**
   * Converts the body from the encoding of encodingInfo to dst_encoding.
   *
   * @return false when either charset is unknown to Java too.
   */
  static boolean encode(HttpResponse response, EncodingInfo encodingInfo, String dst_encoding) {
    String src = encodingInfo.getEncodingName();
    if (!Charset.isSupported(src) || !Charset.isSupported(dst_encoding))
      return false;
    HttpBody body = response.getBody();
    String text = new String(body.getInternalContent(), 0, body.getSize(), Charset.forName(src));
    byte[] dst = text.getBytes(Charset.forName(dst_encoding));
    body.setContent(dst, 0, dst.length, false);
    return true;
  }
}

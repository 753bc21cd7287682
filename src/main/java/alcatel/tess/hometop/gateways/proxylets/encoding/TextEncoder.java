package alcatel.tess.hometop.gateways.proxylets.encoding;

import alcatel.tess.hometop.gateways.utils.Charset;

import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpResponse;

import java.io.UnsupportedEncodingException;

/**
 * To be able to encode the text contents to the destination charset.
 */
class TextEncoder implements Encoder {

  public boolean encode(HttpResponse response, EncodingInfo encodingInfo, String dst_encoding) {
	  // Empty content: nothing to decode
	  // If the content encoding is UTF-16, do not encode the content: return
	  // If the content encoding is not compatible with Java charset, then call CharsetWrapper.encode and return
	  // else recalculate the bytes content

    if (encodingInfo instanceof UTF16EncodingResolver.UTF16EncodingInfo) {
      // UTF-16 content is left unchanged and reported as converted.
      return true;
    }

    try {
      // A name the Charset class does not know is converted by CharsetWrapper, and its result is
      // returned. An exception here is logged, and the in-place conversion below runs instead.
      Charset charset = Charset.getCharset(encodingInfo.getEncodingName());
      if (charset == null) {
        return CharsetWrapper.encode(response, encodingInfo, dst_encoding);
      }
    } catch (Exception ex) {
      response.getProxyletContext().log("CharsetWrapper encode err", ex);
    }

    HttpBody body = response.getBody();
    // The internal buffer may be longer than the content, so only the first srcSize bytes are
    // converted.
    byte[] src_bytes = body.getInternalContent();
    int srcSize = body.getSize();
    try {
      byte[] dst_bytes = null;
      // An empty body or an unknown source charset leaves the body unchanged and returns true.
      if (encodingInfo.getCharset() != null && src_bytes != null && srcSize > 0) {
        // * html files may be written with native encoding.
        dst_bytes = Charset.makeBytes(src_bytes, 0, srcSize, encodingInfo.getEncodingName(), dst_encoding);

        body.setContent(dst_bytes, 0, dst_bytes.length, false);
      }
    } catch (UnsupportedEncodingException ex) {
        response.getProxyletContext().log("Cannot encode text data: unknown encoding (" + dst_encoding + ")");
      // The body is replaced only after makeBytes succeeds, so on failure it is left as it was.
      return false;
    } catch (Exception ex) {
      response.getProxyletContext().log("Cannot encode text data: " + ex.getMessage());
      return false;
    }
    return true;
  }
}

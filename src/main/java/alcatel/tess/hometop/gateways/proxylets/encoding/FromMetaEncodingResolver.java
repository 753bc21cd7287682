package alcatel.tess.hometop.gateways.proxylets.encoding;

import alcatel.tess.hometop.gateways.utils.Charset;

import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpResponse;

import java.io.UnsupportedEncodingException;

/**
 * The encoding is given in the HTML META element with [NAME=Content-Type VALUE="text/html; charset=Shift_JIS"].
 * ATTENTION: this implementation is more complex than fromXML or fromHeader because the encoding appears...
 * ...in the content of the document.
 *
 * This form may be used to change the encoding of the document with the following tag:
 *   <META HTTP-EQUIV="Content-Type" VALUE ="text/html; charset=Shift_JI">
 */
class FromMetaEncodingResolver implements EncodingResolver, Encoder {

  // bytes definitions for ASCII pattern recognition  
  protected static final byte START_TAG = 0x3C; // '<'
  protected static final byte END_TAG = 0x3E; // '>'
  protected static final byte SLASH = 0x2F; // '/'
  protected static final byte C = 0x63;   // 'c'
  protected static final byte H = 0x68;   // 'h'
  protected static final byte A = 0x61;   // 'a'
  protected static final byte R = 0x72;   // 'r'
  protected static final byte S = 0x73;   // 's'
  protected static final byte E = 0x65;   // 'e'
  protected static final byte T = 0x74;   // 't'
  protected static final byte M = 0x6D;   // 'm'
  protected static final byte EQUAL = 0x3D;  // '='
  protected static final byte SPACE = 0x20;  // ' '
  protected static final byte D_QUOTE = 0x22; // '"'
  protected static final byte S_QUOTE = 0x27; // '\''


  /**
   * off and end bound the charset value in the body bytes, with end exclusive; encode splices the
   * new name between them.
   */
  protected static class MetaEncodingInfo extends EncodingInfo {
    // byte index in which the encoding begins
    int off;
    // byte index in which the encoding ends
    int end;

    MetaEncodingInfo(String encoding, int off, int end) {
      super(encoding);
      this.off = off;
      this.end = end;
    }
  }

  protected FromMetaEncodingResolver() {
  }

  /**
   * Tries to find an encoding attribute in the response's content body.
   * If there is one, returns an instance of MetaEncodingInfo, else returns null.
   */
  public EncodingInfo resolve(HttpResponse response) {
    return resolve(response, 0);
  }

  /**
   * The byte match is case-sensitive, so only a lowercase "<meta" and "charset" are found. Running
   * past the end of the body raises an index exception, which ends the search with null.
   */
  private EncodingInfo resolve(HttpResponse response, int off) {
    // check whether the attribute is defined or not as a META attribute in the document:
    // search for a <meta http-equiv="Content-Type" content="text/html; charset=??XXX??">
    int i = off;
    int charEnd = 0;
    int charStart = 0;
    String charset = null;
    boolean inCharset = false;
    
    byte[] bytes = response.getBody().getContent();
    try {
      // METAcharset
      while (!((bytes[i] == START_TAG) &&
             (bytes[i+1] == M) &&
             (bytes[i+2] == E) &&
             (bytes[i+3] == T) &&
             (bytes[i+4] == A))) 
      {
        i++;
      }
      // Skips the five bytes of "<meta".
      i = i + 5;  
      while (!((bytes[i] == C)  && (bytes[i+1] == H) &&
          (bytes[i + 2] == A) && (bytes[i + 3] == R) &&
          (bytes[i + 4] == S) && (bytes[i + 5] == E) &&
          (bytes[i + 6] == T)))  {
        i++;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) { return null; } // no charset information
      
    try {
      inCharset = false;
      // Skips "charset", then any run of '=' and spaces, then at most one quote.
      i = i + 7;
      while (bytes[i] == EQUAL || bytes[i] == SPACE) i++; 
      if (bytes[i] == S_QUOTE || bytes[i] == D_QUOTE) i++; // skip quotes if necessary
      // Example: for charset="Shift_JIS"> off points at 'S' and end at the closing quote.
      charStart = i; 
      inCharset = true;

      // charset end is given by the first quote or slash or space (or HTML tag end)
      while (!((bytes[i] == SPACE) || (bytes[i] == END_TAG) || (bytes[i] == SLASH) || (bytes[i] == D_QUOTE) || (bytes[i] == S_QUOTE))) {
        i++;
      }
      // A value with no space, slash, quote or '>' after it runs off the end and gives null.
      charEnd = i;
    }
    catch (ArrayIndexOutOfBoundsException e) { return null; } // no charset information
    
    try {
      charset = new String(bytes, charStart, charEnd - charStart, "US-ASCII");
    } catch (UnsupportedEncodingException ex) {
      return null;
    }
    if (inCharset) {
      return new MetaEncodingInfo(charset, charStart, charEnd);
    }
    else return null;
    
  }

  /**
   * Lets the response object encode himself to the destination encoding.
   */
  public boolean encode(HttpResponse response, EncodingInfo encodingInfo, String dst_encoding) {
    // replace the charset in the content by dst_encoding
    
    if (!(encodingInfo instanceof MetaEncodingInfo)) {
      // Info from another resolver carries no byte offsets, so the META is searched again; a
      // document without one is left unchanged and still reports success.
      encodingInfo = resolve(response); // resolve encoding
      // cannot found the encoding explicitly defined in the document
      if (encodingInfo == null)
        return true;
    }	    
    
    MetaEncodingInfo info = (MetaEncodingInfo) encodingInfo;

    // replacement
    HttpBody body = response.getBody();
    byte[] content = body.getContent();
    // write until encoding start
    body.setContent(content, 0, info.off, true);
    // write new encoding
    try {
      body.appendContent(Charset.makeBytes(dst_encoding, "US-ASCII"));
    } catch (UnsupportedEncodingException ex) {}
    // write rest of content
    body.appendContent(content, info.end, content.length - info.end);
    return true;
  }

}

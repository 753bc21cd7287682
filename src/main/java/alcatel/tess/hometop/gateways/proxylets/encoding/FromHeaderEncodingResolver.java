package alcatel.tess.hometop.gateways.proxylets.encoding;

import alcatel.tess.hometop.gateways.utils.Splitter;

import com.caltarex.proxylet.http.HttpResponse;

/**
 * The encoding is given in the Content-Type header and stored afterwards in the response object.
 */
class FromHeaderEncodingResolver implements EncodingResolver, Encoder {
 

  /**
   * Subtype marking an encoding found in the Content-Type header, so encoders can tell where it
   * came from.
   */
  protected static class HeaderEncodingInfo extends EncodingInfo {

    HeaderEncodingInfo(String encoding) {
      super(encoding);
    }
  }

  /**
   * Every splitrim call locks this splitter, so one resolver can serve concurrent responses.
   */
  private Splitter splitter = new Splitter();

  public final static String CHARSET = "charset";

  protected FromHeaderEncodingResolver() {
  }

  /**
   * Let's the response object resolve himself the encoding.
   */
  public EncodingInfo resolve(HttpResponse response) {
		// Matches "charset" in any case anywhere in Content-Type; the encoding name itself then
		// comes from getCharacterEncoding.
		boolean resolved = false;
		if (response.getHeaders().getHeader("Content-Type")
						.toLowerCase().indexOf(CHARSET) != -1) {
  		resolved = true;
    }

    if (resolved) {
      String characterEncoding = response.getHeaders().getCharacterEncoding();
      return new HeaderEncodingInfo(characterEncoding);
    }
    return null;
  }

  /**
   * Lets the response object encode himself to the destination encoding.
   */
  public boolean encode(HttpResponse response, EncodingInfo encodingInfo, String dst_encoding) {
    // encoding followed by one or more parameters */
    // parameter = attribute "=" value
    // attribute = token
    // value = token | quoted-string
    // Note: if the value matches the token production but can be
    // legally quoted, then the canonical form (by applications) is
    // to use the quoted form.
    String contentType = response.getHeaders().getHeader("Content-Type").toLowerCase();
    
    // Example: "text/html; Charset=ISO-8859-1; level=1" with dst UTF-8 becomes
    // "text/html;level=1;charset=UTF-8". The header is lowercased and items after the first comma
    // are dropped.
    StringBuffer buf = new StringBuffer(contentType.length());
    String[] encodings;
    synchronized (splitter) {
      encodings = splitter.splitrim(contentType, ",");
    }
    // only the first comma-separated item is kept
    String contentTypeItem = encodings[0];
    synchronized (splitter) {
      encodings = splitter.splitrim(contentTypeItem, ";");
    }
    
    
    buf.append(encodings[0]);
    for (int i = 1; i < encodings.length; i++) { 
      int equalIndex = encodings[i].indexOf('=');
      if (equalIndex != -1) {
        // Encoding has the form key=value
        if (encodings[i].substring(0, equalIndex).trim().equalsIgnoreCase("charset")) {
          // Skip key=value if key = CHARSET
          // will be replaced with <CHARSET>=dst_encoding
        } 
        else {
          // put the original encoding key=value=>
          buf.append(';').append(encodings[i]);
        }
      }
      else {
        // Push the original encoding => key without value
        buf.append(';').append(encodings[i]);
      }
    }
    // add new encoding
    buf.append(';').append(CHARSET).append('=').append(dst_encoding);
    // NB in any case the dst character encoding will be added at the end
    
    // replace the content type of the response
    response.getHeaders().setHeader( "Content-Type", buf.toString());
    // Always reports success.
    return true;
  }
}

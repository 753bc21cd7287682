package alcatel.tess.hometop.gateways.proxylets.encoding;

import alcatel.tess.hometop.gateways.utils.Charset;

import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpResponse;

import java.io.UnsupportedEncodingException;

/**
 * The encoding is given in the XML declaration <?xml encoding=" ... " .. ?>
 */
class FromXMLEncodingResolver implements EncodingResolver, Encoder {

  /**
   * off and end bound the encoding value in the body bytes, with end exclusive.
   */
  protected static class XMLEncodingInfo extends EncodingInfo {

    // byte index in which the encoding begins
    int off;

    // byte index in which the encoding ends
    int end;
    
    XMLEncodingInfo(String encoding, int off, int end) {
      super(encoding);
      this.off = off;
      this.end = end;
    }
  }

  protected FromXMLEncodingResolver() {
  }

  /**
   * Finds the encoding, if any, inside the XML declaration (in the response's content body).
   */
  public EncodingInfo resolve(HttpResponse response) {
    
    int i;
    int charEnd = 0;
    int charStart = 0;
    String charset = "";
    byte[] bytes;
    boolean inCharset = false;
	
	try {
		
	    i = 0;
	    bytes = response.getBody().getContent();
	    // search for a <?xml encoding="??XXX??" ?> 
	    // check whether the encoding is defined or not as a XML attribute in the document:
	
	    	// check whether the first '<' is the first byte or not
	    try {
		    // Finds the first '<'; a body without one gives null.
		    while (bytes[i] != '<') {
		    	i++;
		    }
	    }
	    catch (ArrayIndexOutOfBoundsException e) { return null; }
	    
	    	// check whether the <xml tag is preceded by comments or not
	    try {
		    // Skips any number of leading "<!-- ... -->" comments, stopping on the '<' after each.
		    while ( ((bytes[i + 1] == '!') && (bytes[i + 2] == '-') && (bytes[i + 3] == '-'))) // !-- COMMENT -->
			{
		        // search before the next '-'
		    	i = i + 4;
		    	while (!((bytes[i] == '-') && (bytes[i + 1] == '-') && (bytes[i + 2] == '>'))) i++;
		        // search the next '<'
		    	i= i + 3;
		    	while (bytes[i] != '<') i++;
			}    
	    }
	    catch (ArrayIndexOutOfBoundsException e) { return null; }
			
	    try {
		    // The declaration must start with "<?" right after the '<'; "xml" matches in any case.
		    if (((bytes[i + 1] == '?') && (bytes[i + 2] == 'X' || bytes[i + 2] == 'x') &&
		    		(bytes[i + 3] == 'M' || bytes[i + 3] == 'm')  && (bytes[i + 4] == 'L' || bytes[i + 4] == 'l')))
			{
				// XML declaration is present. The encoding could be present or not
		
			    /* Read the entire <?xml .. ?> tag, look for the g of "encoding"
			     * and take the value between the next two quotes. */
		    	
		    	int firstQuote = 0;
		    	// Scans to the first '>'. The first 'g' marks the encoding attribute, and the
		    	// first two quotes after it bound the value. Example: <?xml version="1.0"
		    	// encoding="UTF-8"?> gives the range of UTF-8.
		    	i = i + 5; // i=6th character of <?xml
		    	boolean encodingDefined = false;
		    	while (bytes[i] != '>') 
		    	{
		    		if ((!encodingDefined) && (bytes[i] == 'g')) encodingDefined = true;
		    		if (encodingDefined && (bytes[i] == '\'' || bytes[i] == '\"'))
		    		{
		    			firstQuote++;
		    			if (firstQuote == 1) charStart = i + 1;
		    			if (firstQuote == 2) charEnd = i;
		    		}
		    		i++;
		    	}
		    	i++;

		    	if (!encodingDefined) return null; // no charset inside the XML tag
		    	// Decoded with the platform default charset.
		    	charset = new String(bytes, charStart, charEnd - charStart);
		    	
		    	inCharset = true;
			}
			else 
			{
				// Note : XML declaration is optional or not required
				if (response.getProxyletContext().isDebugEnabled())
					response.getProxyletContext().debug("FromXMLEncodingResolver ==> XML Document with no declaration for URL " 
							+ response.getRequest().getProlog().getURL());
				return null;
			}
		}
		catch (ArrayIndexOutOfBoundsException e) { return null; }
	}
	catch (ArrayIndexOutOfBoundsException e) { return null; }

    if (inCharset) {
      if (response.getProxyletContext().isDebugEnabled())
        response.getProxyletContext().debug("FromXMLEncodingResolver ==> encoding = " + charset);

      return new XMLEncodingInfo(charset, charStart, charEnd);
    }
    else 
      return null;
  }

  /**
   * Lets the response object encode himself to the destination encoding.
   */
  public boolean encode(HttpResponse response, EncodingInfo encodingInfo, String dst_encoding) {
    // check whether the attribute is defined or not as a XML attribute in the document:
    // search for a <?xml encoding="??XXX??" ...?>

    if (encodingInfo instanceof XMLEncodingInfo) {
      // try to encode the content with the encoding attribute
      XMLEncodingInfo info = (XMLEncodingInfo) encodingInfo;
      // Same splice as the META encoder: bytes before off, the new name in ASCII, then bytes from
      // end on.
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
    }
    
    else if (encodingInfo instanceof UTF16EncodingResolver.UTF16EncodingInfo) {
      // For UTF-16 encodings, the encoding is set in the encoding="" attribute located in the <?xml tag
      // Modify this encoding with the calculated one: "dst_encoding", by calling this.resolve() 
      // to obtain a XMLEncodingInfo instance
      EncodingInfo resolvedEncoding = resolve(response);
      // resolve returns an XMLEncodingInfo, so this call takes the first branch and does not
      // recurse again; with no declaration the body is left unchanged.
      if (resolvedEncoding != null) {
        return encode(response, resolvedEncoding, dst_encoding);
      }
    }
    // Also reports success when the info is of neither handled type and nothing was changed.
    return true;
  }

}

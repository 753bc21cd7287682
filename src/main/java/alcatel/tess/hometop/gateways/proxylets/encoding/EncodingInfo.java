package alcatel.tess.hometop.gateways.proxylets.encoding;

import alcatel.tess.hometop.gateways.utils.Charset;

/**
 * This class represents the encoding info for a text content.
 */
class EncodingInfo {

  protected String encodingName;

  protected Charset charset;

  /**
   * The charset is looked up once from the name and may be null; TextEncoder then hands the
   * conversion to CharsetWrapper.
   */
  protected EncodingInfo(String encoding) {
    this.encodingName = encoding;
    this.charset = Charset.getCharset(encoding);
  }

  /**
   * Returns the encoding name.
   */
  protected String getEncodingName() {
    return encodingName;
  }

  /**
   * Returns the encoding charset.
   */
  protected Charset getCharset() {
    return charset;
  }

  /**
   * Returns a String representation (for debug only).
   */
  public String toString() {
    return "[Encoding=" + encodingName + "]";
  }

}

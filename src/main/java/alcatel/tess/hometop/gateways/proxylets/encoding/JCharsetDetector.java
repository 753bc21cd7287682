package alcatel.tess.hometop.gateways.proxylets.encoding;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

/**
 * Detects the charset of a response body with the Mozilla charset detector.
 */
public class JCharsetDetector implements nsICharsetDetectionObserver {

  /**
   * A probable-charset list led by this value counts as no result, and the list becomes null.
   */
  public static final String NOMATCH = "nomatch";

  // the detected charset(nsDetector.Init(JCharsetDetector.this))
  // see org.mozilla.intl.chardet.nsICharsetDetectionObserver
  private String dest_char = null;
  // the detected charset array(nsDetector.getProbableCharsets())
  // see org.mozilla.intl.chardet.nsDetector
  private String[] prob = null;

  private ProxyletContext ctx;

  /**
   * Callback of the Mozilla detector; the name is fixed by its interface.
   */
  @SuppressWarnings("unused")
  public void Notify(String charset) {
    dest_char = charset;
    if (ctx.isDebugEnabled())
      ctx.debug(this.getClass() + "::Notify charset is:" + charset);
  }

  /**
   * charset detection<br>
   * 1).Get an nsDetector instance and Init(..) it with this observer<br>
   * 2).Send the document buffers with DoIt(..), then call DataEnd()<br>
   */
  public JCharset detect(com.caltarex.proxylet.http.HttpResponse response, ProxyletContext ctx) {
    // detect writes instance fields that the callback and the result use, so one instance must not
    // run two detections at once.
    this.ctx = ctx;
    try {
      // 1) Get nsDetector instance
      nsDetector det = new nsDetector();
      // 2) Init(nsICharsetDetectionObserver observer)
      det.Init(this);
      // 3) send the body buffer by buffer, as long as it is not pure ASCII
      InputStream in = response.getBody().getInputStream();
      byte[] buf = new byte[1024];
      int len;
      // Buffers are skipped while everything read so far is pure ASCII. From the first non-ASCII
      // buffer on, data is fed until DoIt reports done, and the stream is still read to its end.
      boolean start = true;
      boolean done = false;
      while ((len = in.read(buf, 0, buf.length)) != -1) {
        // 3.1)
        if (start) {
          // 3.1.1)
          start = det.isAscii(buf, len);
        }
        // 3.2)
        if (!start && !done) {
          // 3.2.1) final parameter is false
          done = det.DoIt(buf, len, false);
        }
      }
      // 4)
      det.DataEnd();
      // Get the possible charsets : in such (possible) order
      // for example : Windows-1252 -> Windows-1250 -> windows-1254 for
      // Irish Gaelic.
      this.prob = det.getProbableCharsets();
      if (prob != null && prob.length > 0) {
        if (prob[0].equals(NOMATCH))
          prob = null;
      }
      if (ctx.isDebugEnabled()) {
        // 5) print the probCharsets
        if (prob != null && prob.length > 0) {
          for (int i = 0; i < prob.length; i++) {
            ctx.debug(this.getClass() + "::probCharsets[" + i + "]==" + prob[i]);
          }
        }
      }
    } catch (java.io.IOException e) {
      if (ctx.isDebugEnabled())
        ctx.debug(this.getClass() + "::detect error:\n", e);
    }
    // A read error is only logged; the result holds whatever was found, and either field may be
    // null.
    return new JCharset(dest_char, prob);
  }

  public class JCharset {

    private String charName;
    private String[] probChars;

    public JCharset(String charName, String[] probChars) {
      this.charName = charName;
      this.probChars = probChars;
    }

    public String getCharset() {
      return this.charName;
    }

    public String[] getProbCharsets() {
      return this.probChars;
    }
  }
}

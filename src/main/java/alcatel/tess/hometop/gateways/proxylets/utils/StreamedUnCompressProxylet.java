/*
 * Decompresses HTTP response bodies encoded as gzip, deflate or Unix compress, chunk by chunk, for
 * the content types listed in the uncompress.content.type parameter. accept decides per response
 * using the session on/off switch, the client's Accept-Encoding header and the inherited header
 * check. doResponseHeaders moves the Content-Encoding value from the headers into a request
 * attribute. Each doResponseBody call reads that attribute, reuses or creates a decompressing
 * stream kept as a response attribute, and replaces the chunk with the decoded bytes. On the last
 * chunk the stream is closed and the attribute is dropped; on an I/O error the original
 * Content-Encoding header is put back.
 */
package alcatel.tess.hometop.gateways.proxylets.utils;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

public class StreamedUnCompressProxylet extends UnGZipProxylet implements
		StreamedHttpResponseProxylet, ProxyletConfigListener {

	public static final String STREAMED_UNCOMPRESS_ONOFF = "STREAMED_UNCOMPRESS_ONOFF";
	public static final String STREAMED_COMPRESS_TYPE_GZIP = "GZIP";
	public static final String STREAMED_COMPRESS_TYPE_DEFLATE = "DEFLATE";
	public static final String STREAMED_COMPRESS_TYPE_COMPRESS = "COMPRESS";
	public static final String STREAMED_COMPRESS_TYPE_IDENTITY = "identity";

	public static final String OFF = "OFF";
	private static final String UNCOMPRESS_CONTENT_TYPE ="uncompress.content.type";
	private static final String CONTENTENCODING = "contentEncoding";

	/**
	 * Declines when uncompressing is switched off in the session or when the
	 * client accepts the identity encoding.
	 */
	public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
		// A session attribute equal to exactly "OFF" disables this proxylet for the whole session;
		// any other value, or no value, lets the remaining checks run.
		String onoff = (String) prolog.getSession().getAttribute(
				STREAMED_UNCOMPRESS_ONOFF);
		if (OFF.equals(onoff)) {
			return 0;
		} else {
			String clientAccEnc = prolog.getRequest().getHeaders().getHeader(
					"Accept-Encoding");
			// The test is a substring search on the lowercased header, so "gzip, identity" and
			// "identity;q=0" both count as accepting identity, and the response then passes
			// through still compressed.
			boolean clientAcceptinIdenity = (clientAccEnc != null) ? clientAccEnc
					.toLowerCase().indexOf(STREAMED_COMPRESS_TYPE_IDENTITY) > -1
					: false;
			if (clientAcceptinIdenity)
				return 0;// don't uncompress,so return
			else
				return accept(headers) ? 3 : 0;
		}
	}

	/**
	 * @see com.caltarex.proxylet.http.StreamedHttpResponseProxylet#doResponseHeaders(com.caltarex.proxylet.http.HttpResponseProlog,com.caltarex.proxylet.http.HttpHeaders)
	 */
	public int doResponseHeaders(HttpResponseProlog prolog,
			HttpHeaders headers) throws ProxyletException {
		// The encoding is stored on the request so that each later doResponseBody call for this
		// exchange can find it. Removing the header marks the body as no longer encoded.
		prolog.getRequest().setAttribute(CONTENTENCODING,
				headers.getHeader("Content-Encoding"));
		headers.removeHeader("Content-Encoding");
		return 10000;
	}

	/**
	 * Uncompresses the HTTP body with content encoding GZIP, DEFLATE or
	 * COMPRESS. When no content encoding was saved from the response headers,
	 * the body is left unchanged.
	 */

	public void doResponseBody(HttpBody body, boolean finished)
			throws ProxyletException {
		String contentEncodingType = (String) body.getRequest().getAttribute(CONTENTENCODING);
		// Null or empty means doResponseHeaders saw no Content-Encoding, or a final chunk already
		// removed the attribute; the chunk then passes through unchanged.
		if(contentEncodingType == null||"".equals(contentEncodingType)){
			if (context.isDebugEnabled()) {
				context.debug(info
						+ ": Ready to uncompress,encoding type is null");
			}
			return;
		}
		if (context.isDebugEnabled()) {
			context.debug(info
					+ ": Ready to uncompress,encoding type="+contentEncodingType);
		}
		// The decoder has to survive between calls because compressed data spans chunk boundaries.
		// The first chunk creates it over the body's input stream, and later chunks reuse it from
		// this response attribute.
		Object input = body.getResponse().getAttribute(
				"COMPRESSInputStream");
		InputStream decompIn = null;
		try {
			boolean existed = true;
			if (input == null) {
				existed = false;
			}

			if (contentEncodingType.equalsIgnoreCase(STREAMED_COMPRESS_TYPE_GZIP)) {
				decompIn = existed ? (GZIPInputStream) input
						: new GZIPInputStream(body.getInputStream());
			}
			if (contentEncodingType
					.equalsIgnoreCase(STREAMED_COMPRESS_TYPE_DEFLATE)) {
				// Inflater(true) expects raw deflate data with no zlib header or checksum.
				decompIn = existed ? (InflaterInputStream) input
						: new InflaterInputStream(body.getInputStream(),
								new Inflater(true));
			}
			if (contentEncodingType
					.equalsIgnoreCase(STREAMED_COMPRESS_TYPE_COMPRESS)) {
				decompIn = existed ? (ZCompressorInputStream) input
						: new ZCompressorInputStream(body.getInputStream());
			}
			// The whole header value is compared, so a stacked value such as "deflate, gzip"
			// matches none of the three types and ends here, in the error handler that restores
			// the header.
			if (decompIn == null)
				throw new IOException("unknown content encoding " + contentEncodingType);

			// The stream is stored on every call, although only the first call creates a new one.
			body.getResponse().setAttribute("COMPRESSInputStream",
					decompIn);
			// COMPRESSType is written only on the first chunk and records which decoder the stored
			// stream is; nothing in this class reads it back.
			if (!existed) {
				if (contentEncodingType
						.equalsIgnoreCase(STREAMED_COMPRESS_TYPE_GZIP)) {
					body.getResponse().setAttribute(
							"COMPRESSType",
							STREAMED_COMPRESS_TYPE_GZIP);
				} else if (contentEncodingType
						.equalsIgnoreCase(STREAMED_COMPRESS_TYPE_DEFLATE)) {
					body.getResponse().setAttribute(
							"COMPRESSType",
							STREAMED_COMPRESS_TYPE_DEFLATE);
				} else if (contentEncodingType
						.equalsIgnoreCase(STREAMED_COMPRESS_TYPE_COMPRESS))
				{
					body.getResponse().setAttribute(
							"COMPRESSType",
							STREAMED_COMPRESS_TYPE_COMPRESS);
				}
			}
			if (!contentEncodingType
					.equalsIgnoreCase(STREAMED_COMPRESS_TYPE_COMPRESS)) {
				// Gzip and deflate data are read one byte at a time. On a non-final chunk, an
				// EOFException means the decoder has used up the bytes received so far, so the
				// loop stops and keeps what it decoded. On the final chunk the same exception
				// means truncated data and goes to the error handler.
				int nb = 0;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[1];
				while (true) {
					try {
						nb = decompIn.read(buffer, 0, 1);
					} catch (EOFException eoe) {
						if (finished)
							throw eoe;
						else
							break;
					}
					if (nb == -1)
						break;
					if (nb == 1)
						data.write(buffer[0]);
				}
				// clearContent drops the compressed chunk before the decoded bytes are written, so
				// the body carries only decompressed data.
				body.clearContent();
				data.writeTo(body.getOutputStream());
			} else {// let's try compress decompress by buffer
				// Compress data is read in 100000-byte blocks until read returns -1. An
				// EOFException is not treated specially here, so any decoder exception goes to the
				// error handler.
				byte[] buffer = new byte[100000];
				int len;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				while ((len = decompIn.read(buffer)) >= 0)
					data.write(buffer, 0, len);
				body.clearContent();
				data.writeTo(body.getOutputStream());
			}
			// On the last chunk the decoder is closed, the response's Content-Length is reset
			// through setContentLength(), and the encoding attribute is removed so that a later
			// call returns early. Errors during close are ignored.
			if (finished) {
				try {
					decompIn.close();
					body.getResponse().setContentLength();
					body.getRequest().removeAttribute(CONTENTENCODING);
				} catch (IOException e) {
				}
			}
		} catch (IOException e) {
			// Putting the original Content-Encoding back tells the client that the body may still
			// be encoded.
			if (decompIn != null)
				try {
					decompIn.close();
				} catch (IOException ioe) {
				}

			// uncompress fails,put back content-encoding header where it was...
			try {
				if(contentEncodingType != null && contentEncodingType.length() > 0)
					body.getResponse().getHeaders().setHeader("Content-Encoding", contentEncodingType);
			} catch (Exception ex) {}
			
			context.log("IOException while performing  decompression, skiping...", e);
		}
	}

	/**
	 * The two-argument init loads the content-type list and throws ProxyletException when the
	 * parameter is missing. Registering as a listener routes later parameter changes through
	 * configEvent.
	 */
	public void init(ProxyletConfig config) throws ProxyletException {
		init(config,UNCOMPRESS_CONTENT_TYPE);
		context = config.getProxyletContext();
		config.registerProxyletConfigListener(this);
	}

	/**
	 * @see com.caltarex.proxylet.event.ProxyletConfigListener#configEvent(com.caltarex.proxylet.event.ProxyletConfigEvent)
	 */
	public void configEvent(ProxyletConfigEvent pce) throws ProxyletException {
		String[] changedProps = pce.getChangedParameters();
		ProxyletConfig config = pce.getProxyletConfig();
		// Each changed parameter name goes to init, which ignores every name except
		// uncompress.content.type.
		for (int i = 0; i < changedProps.length; i++) {
			init(config,changedProps[i]);
		}
	}

	protected void init(ProxyletConfig config, String name) throws ProxyletException {
		if(name.equalsIgnoreCase(UNCOMPRESS_CONTENT_TYPE)) {
		
			Traces.pxlet.logInfo("loading " + getClass() + " properties: " + name
					+ "=" + config.getStringParameter(name, null));

			String cts = config.getStringParameter(UNCOMPRESS_CONTENT_TYPE,null);			
			if(cts==null) {
				throw new ProxyletException("No content type  specified for " + "StreamedUnCompressProxylet");			
			}
			// The list is semicolon-separated, so "text/html;text/xml" becomes two entries. This
			// overwrites the static list shared with every UnGZipProxylet subclass.
			contenttype = cts.split(";");
			info = this.getClass().getName();
		}
	}
}

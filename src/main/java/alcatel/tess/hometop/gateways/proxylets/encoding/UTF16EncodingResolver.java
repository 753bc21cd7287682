/*
 * Detects a UTF-16 byte-order mark in the first two body bytes and, acting as an encoder,
 * transcodes the rest of the body to the output encoding. The resolve result selects the little-
 * or big-endian subtype, which encode later recognises by type.
 */
package alcatel.tess.hometop.gateways.proxylets.encoding;

import alcatel.tess.hometop.gateways.utils.Charset;

import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpResponse;

import java.io.UnsupportedEncodingException;

/**
 * Resolves the encoding of a response and/or encodes a response from UTF-16 to the output encoding,
 * by using the "FFFE" bytes, indicating the byte order.
 */
public class UTF16EncodingResolver implements EncodingResolver, Encoder
{
	public EncodingInfo resolve(HttpResponse response)
	{
		byte[] bytes = response.getBody().getInternalContent();
		// A body shorter than two bytes cannot carry the mark.
		if (response.getBody().getSize() < 2)
			return null;
		// Masking undoes the sign extension of Java bytes: FF FE gives 0xfffe (little-endian) and
		// FE FF gives 0xfeff.
		int ff_fe = ((bytes[0] << 8) & 0xff00) | (bytes[1] & 0x00ff);
		if (ff_fe == 0xfffe)
			return new UTF16EncodingInfoLE();
		if (ff_fe == 0xfeff)
			return new UTF16EncodingInfoBE();
		return null;
	}
	
	public boolean encode(HttpResponse response, EncodingInfo encodingInfo, String outputEncoding)
	{
		// Other encodings return true so that the chain continues.
		if (encodingInfo instanceof UTF16EncodingInfo)
		{
			HttpBody body = response.getBody();
			byte[] content = body.getInternalContent();
			int size = body.getSize();
			try
			{
				// Offset 2 and length size - 2 drop the byte-order mark.
				byte[] transcoded = Charset.makeBytes(content, 2, size - 2, encodingInfo.getEncodingName(), outputEncoding);
				body.setContent(transcoded, 0, transcoded.length, false);
			}
			catch (UnsupportedEncodingException e)
			{
				response.getProxyletContext().log("Cannot encode text data: unknown encoding (" + outputEncoding + ")");
				return false;
			}
		}
		return true;
	}
	
	
  /**
   * Private constructors, so only the two nested subtypes create instances.
   */
  public static class UTF16EncodingInfo extends EncodingInfo
	{
		private UTF16EncodingInfo(String s)
		{
			super(s);
		}
	}

	public static class UTF16EncodingInfoLE extends UTF16EncodingInfo
	{
		private UTF16EncodingInfoLE()
		{
			super("UTF-16LE");
		}
	}

	public static class UTF16EncodingInfoBE extends UTF16EncodingInfo
	{
		private UTF16EncodingInfoBE()
		{
			super("UTF-16BE");
		}
	}

}

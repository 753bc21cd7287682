/*
 * Converts the bodies of buffered text and XML HTTP responses from their detected source charset
 * to one configured output charset. init and configEvent both feed configure, which fills the
 * instance fields (MIME lists, default and output encodings, detector flags, size limit) that
 * accept and doResponse later read; init must run first, because isText and isXML read the prefix
 * arrays that only the MIME branch of configure creates. accept screens each response by session
 * flag, Content-Encoding, content type and length. doResponse then picks the XML or text resolver
 * and encoder chains, settles the source encoding, runs the encoders, and fixes the Content-Type
 * and length headers.
 */
package alcatel.tess.hometop.gateways.proxylets.encoding;

import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * This BufferedHttpResponseProxylet is responsible to transcode the html body of
 * the http response. The text content is transcoded from source encoding (resolve by resolvers
 * and encodes by encoders) to the new output encoding.
 * 
 * Configuration parameters:
 * 
 * encoding.mime, encoding.def, encoding.out, encoding.isChardet,
 * encoding.usePossibleCharset, encoding.contentlength.limit
 * 
 * Proxylet properties:
 * 
 * TEXT_ENCODING_ONOFF: if set to OFF then this proxylet is disabled.
 */

public class TextEncodingProxylet implements BufferedHttpResponseProxylet, ProxyletConfigListener
{
	/**
	 * Session attribute read in accept; the value OFF (exact case) disables processing for that
	 * session.
	 */
	public static final String TEXT_ENCODING_ONOFF = "TEXT_ENCODING_ONOFF";
	public static final String OFF = "OFF";
	/**
	 * Summary returned by getProxyletInfo; rebuilt only when an encoding or limit parameter
	 * changes, so it stays null until then.
	 */
	private String info;
	private ProxyletContext ctx;

	private String resultEncoding; // the output encoding (utf-8, ...)
	private EncodingInfo defaultEncodingInfo; //encoding info containing the default encoding (latin1 latin2...)
	private boolean isCharsetDet;
	private boolean usePossibleCharset;
	private static final String NONE = "none";
	private static final String MIMES = "encoding.mime";
	private static final String DEFAULT_ENCODING = "encoding.def";
	private static final String RESULT_ENCODING = "encoding.out";
	private static final String ISCHARDET = "encoding.isChardet";
	private static final String USEPOSSIBLECHARSET = "encoding.usePossibleCharset";
	public static final String CHARDETKEY = "encoding.chardetkey";
	public static final String TEXT_CONTENT_LENGTH_LIMIT = "encoding.contentlength.limit";
	/**
	 * Held in bytes, but configured in kilobytes: a configured 512 becomes 512 * 1024 = 524288. A
	 * value of 0 switches the limit off in accept.
	 */
	private int textContentLengthLimit = 1024 * 1024; // 1 MB
	/**
	 * Initialization framework
	 */
	public void init(ProxyletConfig proxyletConfig) throws ProxyletException
	{
		// Stored before configure runs, because configure logs through ctx.
		ctx = proxyletConfig.getProxyletContext();
		proxyletConfig.registerProxyletConfigListener(this);
		// Every parameter is passed as changed so that each branch of configure runs once at
		// startup.
		String[] params = { MIMES, DEFAULT_ENCODING, RESULT_ENCODING, ISCHARDET, USEPOSSIBLECHARSET, TEXT_CONTENT_LENGTH_LIMIT };
		configure(proxyletConfig, params);
	}

	/**
	 * Destroy framework
	 */
	public void destroy()
	{
	}

	public String getProxyletInfo()
	{
		return info;
	}

	/**
	 * Configuration handling
	 */
	public void configEvent(ProxyletConfigEvent event) throws ProxyletException
	{
		ProxyletConfig proxyletConfig = event.getProxyletConfig();
		configure(proxyletConfig, event.getChangedParameters());
	}

	/**
	 * Stores the configuration + displays it
	 */
	private void configure(ProxyletConfig proxyletConfig, String[] changed) throws ProxyletException
	{
		// Set only by the encoding and limit branches, so changing the detector flags or the MIME
		// list does not rebuild info.
		boolean changement = false;
		for (int i = 0; i < changed.length; i++)
		{
			if (changed[i].equalsIgnoreCase(ISCHARDET))
			{
				isCharsetDet = proxyletConfig.getBooleanParameter(ISCHARDET, false);
				if (ctx.isDebugEnabled())
					ctx.debug(getClass() + "::isCharsetDet=" + isCharsetDet);
			}

			if (changed[i].equalsIgnoreCase(USEPOSSIBLECHARSET))
			{
				usePossibleCharset = proxyletConfig.getBooleanParameter(USEPOSSIBLECHARSET, false);
				if (ctx.isDebugEnabled())
					ctx.debug(getClass() + "::usePossibleCharset=" + usePossibleCharset);
			}

			if (changed[i].equalsIgnoreCase(DEFAULT_ENCODING))
			{
				String defaultEncoding = proxyletConfig.getStringParameter(DEFAULT_ENCODING, NONE);
				// "none" in any case means no default; unresolved bodies are then left
				// untranscoded unless compare finds a charset.
				defaultEncodingInfo = defaultEncoding.equalsIgnoreCase(NONE) ? null : new EncodingInfo(defaultEncoding);
				changement = true;
			}
			if (changed[i].equalsIgnoreCase(RESULT_ENCODING))
			{
				resultEncoding = proxyletConfig.getStringParameter(RESULT_ENCODING, "utf-8");
				changement = true;
			}
			if (changed[i].equalsIgnoreCase(TEXT_CONTENT_LENGTH_LIMIT))
			{
				// A missing parameter gives 1024 * 1024 bytes, the same as the field's initial
				// value.
				textContentLengthLimit = proxyletConfig.getIntParameter(TEXT_CONTENT_LENGTH_LIMIT, 1024) * 1024;
				changement = true;
			}
			else if (changed[i].equalsIgnoreCase(MIMES))
			{
				// Each prefix list holds at most 100 entries; a 101st prefix line throws inside
				// the try and surfaces as a ProxyletException.
				String[] contentTypeXMLPrefixes = new String[100];
				String[] contentTypePrefixes = new String[100];
				String contentTypeList = proxyletConfig.getStringParameter(MIMES, "");
				int lenXMLContentTypesPrefixes = 0;
				int lenContentTypesPrefixes = 0;
				Hashtable textContentTypes = new Hashtable();
				Hashtable xmlContentTypes = new Hashtable();
				try
				{
					BufferedReader br = new BufferedReader(new StringReader(contentTypeList));
					String line;
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() != 0 && line.charAt(0) != '#')
						{
							boolean isXml = line.startsWith("[xml]");
							if (line.endsWith("*"))
							{
								if (isXml)
								{
									String s =  line.substring("[xml]".length(), line.length() - 1 ).trim();
									contentTypeXMLPrefixes[lenXMLContentTypesPrefixes++] = s;
									ctx.debug("TextEncodingProxylet: Added XML content-type (prefix): " + s + "*");
								}
								else
								{
									String s = line.substring(0, line.length() - 1);
									contentTypePrefixes[lenContentTypesPrefixes++] = s;
									ctx.debug("TextEncodingProxylet: Added text content-type (prefix): " + s + "*");
								}
							}
							else
							{
								if (isXml)
								{
									String s = line.substring("[xml]".length()).trim();
									xmlContentTypes.put(s, PRESENT);
									ctx.debug("TextEncodingProxylet: Added XML content-type: " + s);									
								}
								else
								{
									textContentTypes.put(line, PRESENT);
									ctx.debug("TextEncodingProxylet: Added text content-type: " + line);									
								}
							}
						}
					}
					br.close();
				}
				catch (Throwable t)
				{
					throw new ProxyletException("Invalid text content-types");
				}
				// The four lookup fields are replaced only after the whole list parses, so a parse
				// failure keeps the previous lists.
				String[] xmlPrefixes = new String[lenXMLContentTypesPrefixes];
				System.arraycopy(contentTypeXMLPrefixes, 0, xmlPrefixes, 0, lenXMLContentTypesPrefixes);
				String[] textPrefixes = new String[lenContentTypesPrefixes];
				System.arraycopy(contentTypePrefixes, 0, textPrefixes, 0, lenContentTypesPrefixes);
				this.textContentTypesPrefixes = textPrefixes;
				this.textContentTypes = textContentTypes;
				this.xmlContentTypesPrefixes = xmlPrefixes;
				this.xmlContentTypes = xmlContentTypes;
			}
		}
		if (changement)
		{
			String sfx = "(default=" + defaultEncodingInfo + ", output=" + resultEncoding + ")";
			ctx.debug("TextEncodingProxylet configuration set to: " + sfx);
			info = getClass().getName() + sfx;
		}
	}

	/**
	 * Returns 0 to leave the response untouched and 3 to have doResponse process it.
	 */
	public int accept(HttpResponseProlog resProlog, HttpHeaders headers)
	{
		// Session attribute "TEXT_ENCODING_ONOFF" has a value of "OFF" then
		// this proxylet is disabled
		String flag = (String)resProlog.getSession().getAttribute(TEXT_ENCODING_ONOFF);
		if (OFF.equals(flag))
			return 0;
		// Accept only non-encoded messages
		if (headers.getHeader("Content-Encoding") != null)
			return 0;
		// Check content-type
		String contentType = headers.getContentType();
		int contentLength = headers.getContentLength(); 
		if (ctx.isDebugEnabled())
		{
			ctx.debug(getClass() +"::" + "content type is:" +contentType +", and isCharsetDet="+ isCharsetDet);
			ctx.debug(getClass() +"::" + "content length is:" +contentLength);
		}

		// Check body is textual, image or other
		if (contentType != null)
		{
			// Lowercased so that it can match the lowercase list entries in isText and isXML.
			contentType = Utils.toASCIILowerCase(contentType);
			if (isText(contentType) || isXML(contentType))
			{
				if (ctx.isDebugEnabled())
					ctx.debug("TextEncodingProxylet: Found content-type to process: " + contentType);
				// With the default limit of 1048576 bytes, a declared length of 2000000 is
				// skipped.
				if (textContentLengthLimit != 0 && contentLength > textContentLengthLimit)
					return 0;
				return 3;
			}
			else
			{
				if (ctx.isDebugEnabled())
					ctx.debug(getClass() +"::" + "ignore request");
				return 0;
			}
		}
		return 0;
	}

	public int doResponse(HttpResponse res) throws ProxyletException
	{
		// Marks the response as needing its full body before resolvers and encoders inspect it.
		res.setAttribute("FullBody", "true");
		
		EncodingInfo encodingInfo = null;
		EncodingResolver[] resolvers = null;
		Encoder[] encoders = null;
		String ct = res.getHeaders().getContentType();
		// The raw Content-Type header, parameters included, which is written back lowercased
		// below.
		String ctcharset = res.getHeaders().getHeader("Content-Type");

		if (ctx.isDebugEnabled())
			ctx.debug(getClass() +"::" + "ct=" + ct+",     ctcharset="+ ctcharset + "       response.getHeaders().getCharacterEncoding=="+res.getHeaders().getCharacterEncoding());

		res.getHeaders().setContentType(ctcharset.toLowerCase());

		// XML takes precedence; anything not matched as XML goes down the text chain, since accept
		// already required one of the two.
		if (isXML(Utils.toASCIILowerCase(ct)))
		{
			if (ctx.isDebugEnabled())
				ctx.debug(getClass() +"::" + "is xml");
			resolvers = xmlResolvers;
			encoders = xmlEncoders;
		}
		else // isText
		{
			if (ctx.isDebugEnabled())
				ctx.debug(getClass() +"::" + "is text");
			resolvers = textResolvers;
			encoders = textEncoders;
		}

		// The first resolver to return a non-null result wins, so the array order sets the
		// priority, with the UTF-16 byte-order check first.
		for (int i = 0; i < resolvers.length; i++)
		{
			encodingInfo = resolvers[i].resolve(res);

			if (encodingInfo != null)
			{
				break;
			}
		}

		// The detector runs after the resolvers; its result is stored under CHARDETKEY and
		// reconciled with the resolver result by compare.
		if (isCharsetDet)
		{

			if (ctx.isDebugEnabled())
				ctx.debug(getClass() +"::" + "begin to detect charset according to content");

			JCharsetDetector.JCharset jchset = new JCharsetDetector().detect(res, ctx);
			if (jchset != null)
			{
				res.setAttribute(CHARDETKEY, jchset);
				encodingInfo = compare(jchset, encodingInfo);
			}
		}

		if (encodingInfo == null && defaultEncodingInfo != null)
		{
			if (ctx.isDebugEnabled())
				ctx.debug(getClass() +"::" + "no encoding found ,use default:"+ defaultEncodingInfo.encodingName);
			// A fresh copy, because specialCharsetProcess and compare rewrite encodingName in
			// place and would otherwise alter the configured default.
			encodingInfo = new EncodingInfo(defaultEncodingInfo.encodingName);
		}

		if (encodingInfo != null)
		{
				specialCharsetProcess(encodingInfo);
			if (ctx.isDebugEnabled())
				ctx.debug(getClass() +"::" + "finally encoding==" + encodingInfo.getEncodingName() + " charset=="+ encodingInfo.getCharset()+" encodingInfo is:"+encodingInfo.getClass().getName());
			
			

			// A case-insensitive match with the output encoding means the body is already in the
			// target charset and is not rewritten.
			if (!encodingInfo.getEncodingName().equalsIgnoreCase(resultEncoding))
			{
				if (ctx.isDebugEnabled())
					ctx.log(Utils.dumpByteArray("\nDump before Text encoding:\n", res.getBody().getContent()));
				// Each encoder decides whether it applies; returning false stops the chain, which
				// the UTF-16 encoder does when an encoding is unsupported.
				for (int i = 0; i < encoders.length; i++)
				{
					if (!encoders[i].encode(res, encodingInfo, resultEncoding))
						break;
				}
				if (ctx.isDebugEnabled())
					ctx.log(Utils.dumpByteArray("\nDump after Text encoding:\n", res.getBody().getContent()));
			}
		}

		else
		{

			if (ctx.isDebugEnabled())
				ctx.debug(getClass() +"::" + "encodingInfo is null");

		}
		
		
		// Runs even when nothing was transcoded. For example, Content-Type text/html with output
		// utf-8 becomes "text/html;charset=utf-8".
		if(res.getHeaders().getCharacterEncoding() == null){
		StringBuffer  ctvalue = new StringBuffer();
		ctvalue.append(res.getHeaders().getContentType());
		ctvalue.append(";charset=");
		ctvalue.append(resultEncoding);
		res.getHeaders().setContentType(ctvalue.toString());
		}
	
		// Recomputes the length after the encoders may have replaced the body.
		res.setContentLength();

		return 10001;
	}


	/**
	 * Placeholder value, so that the Hashtables act as sets of content types.
	 */
	private static Object PRESENT = new Object();
	/**
	 * Static instances are shared by every proxylet instance and request, and each appears in both
	 * the resolver and encoder chains.
	 */
	private static FromHeaderEncodingResolver hdrsResolver = new FromHeaderEncodingResolver();
	private static FromXMLEncodingResolver xmlResolver = new FromXMLEncodingResolver();
	private static FromMetaEncodingResolver metaResolver = new FromMetaEncodingResolver();
	private static UTF16EncodingResolver utf16resolver = new UTF16EncodingResolver();
	private static TextEncoder textEncoder = new TextEncoder();
	/**
	 * XML resolution order: byte-order mark, then xmlResolver, hdrsResolver and metaResolver.
	 */
	private static EncodingResolver[] xmlResolvers = new EncodingResolver[4];
	static
	{
		xmlResolvers[0] = utf16resolver;
		xmlResolvers[1] = xmlResolver;
		xmlResolvers[2] = hdrsResolver;
		xmlResolvers[3] = metaResolver;
	}
	private static EncodingResolver[] textResolvers = new EncodingResolver[2];
	static
	{
		textResolvers[0] = utf16resolver;
		textResolvers[1] = hdrsResolver;
	}
	/**
	 * Encoders run in this order, with hdrsResolver last in both chains.
	 */
	private static Encoder[] xmlEncoders = new Encoder[5];
	static
	{
		xmlEncoders[0] = utf16resolver;
		xmlEncoders[1] = xmlResolver;
		xmlEncoders[2] = metaResolver;
		xmlEncoders[3] = textEncoder;
		xmlEncoders[4] = hdrsResolver;
	}
	private static Encoder[] textEncoders = new Encoder[3];
	static
	{
		textEncoders[0] = utf16resolver;
		textEncoders[1] = textEncoder;
		textEncoders[2] = hdrsResolver;
	}

	/**
	 * "Text types" list
	 */
	private Hashtable textContentTypes = new Hashtable();
	private String[] textContentTypesPrefixes;

	/**
	 * Prefix entries are checked first, then exact entries; "text/html" matches the prefix
	 * "text/".
	 */
	private boolean isText(String contentType)
	{
		String[] prefixes = textContentTypesPrefixes;
		for (int i = 0; i < prefixes.length; i++)
		{
			if (contentType.startsWith(prefixes[i]))
				return true;
		}
		
		if (textContentTypes.get(contentType) != null)
			return true;

		return false;
	}

	/**
	 * "XML types" list
	 */
	private Hashtable xmlContentTypes = new Hashtable();
	private String[] xmlContentTypesPrefixes; 

	/**
	 * Same matching as isText, against the XML lists, logging each prefix comparison when debug is
	 * on.
	 */
	private boolean isXML(String contentType)
	{
		String[] prefixes = xmlContentTypesPrefixes;
		for (int i = 0; i < prefixes.length; i++)
		{
			if(ctx.isDebugEnabled())
				ctx.debug(contentType + " "+ prefixes[i]);
			if (contentType.startsWith(prefixes[i]))
				return true;
		}

		if (xmlContentTypes.get(contentType) != null)
			return true;

		return false;
	}
	
	/**
	 * Runs after compare and the default fallback, so a GB2312 or GB13000 name from any source is
	 * renamed GBK in place.
	 */
	private void specialCharsetProcess(EncodingInfo encodingInfo)
	{
		if(encodingInfo.getEncodingName().equalsIgnoreCase("GB2312")||encodingInfo.getEncodingName().equalsIgnoreCase("GB13000"))
		{
			if (ctx.isDebugEnabled())
				ctx.debug(getClass() +"::" + "need specialCharsetProcess,original charset="+encodingInfo.getEncodingName()+" and should be set to GBK");
			encodingInfo.encodingName="GBK";
		}				
		
	}
	
	
	/**
	 * Reconciles the resolver result with the detector result. With no resolver result, the
	 * detector's charset is used, otherwise its first probable charset if usePossibleCharset is
	 * set, otherwise the default. With a resolver result, the name is kept if it appears among the
	 * probable charsets; otherwise the detector's charset replaces it.
	 */
	private EncodingInfo compare(JCharsetDetector.JCharset jchset, EncodingInfo encodingInfo)
	{
		// encodingInfo for resolvers is null, and jchardet has found charset
		if (encodingInfo == null && null != jchset.getCharset() )
			return new EncodingInfo(jchset.getCharset());
		
		// resolvers and jchardet both can't find charset
		if (encodingInfo == null)
		{
			EncodingInfo result = null;
			if (jchset.getProbCharsets()!=null && jchset.getProbCharsets().length>0 && usePossibleCharset)
			{
				result = new EncodingInfo(jchset.getProbCharsets()[0]);
			}
			else if (defaultEncodingInfo != null)
			{
				result = new EncodingInfo(defaultEncodingInfo.encodingName);
			}
			return result;
		}
		// resolvers found the charset
		if (encodingInfo!=null)
		{
			String[] probCharsets = jchset.getProbCharsets();
            if(probCharsets!=null && probCharsets.length>0)
			{
				int i = 0;
				for (; i < probCharsets.length; i++)
				{
					if (probCharsets[i].equalsIgnoreCase(encodingInfo.encodingName))
						break;
					// When the resolvers report GB13000 and the detector lists GB18030, GBK is
					// used instead.
					if (probCharsets[i].equalsIgnoreCase("GB18030") && encodingInfo.encodingName.equalsIgnoreCase("GB13000"))
					{
						if (ctx.isDebugEnabled())
							ctx.debug("TextEncodingProxylet::resolvers found GB13000 and JChardet found GB18030,user GBK");
						encodingInfo.encodingName = "GBK";
						break;
					}
				}
				// Reaching the end means the resolver's name was not in the probable list. For
				// example, resolver "ISO-8859-1", probables {"Big5","GBK"}, no definite charset
				// and usePossibleCharset true gives "Big5".
				if (i == probCharsets.length)
				{
					if(jchset.getCharset() ==null && usePossibleCharset )
						encodingInfo.encodingName = probCharsets[0];
					else if(jchset.getCharset() !=null )
						encodingInfo.encodingName = jchset.getCharset();
				}
			}
			else
			{
				if(jchset.getCharset() !=null)
					encodingInfo.encodingName = jchset.getCharset();
			}
		}
		return encodingInfo;
	}

}

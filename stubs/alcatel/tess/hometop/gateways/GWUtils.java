// Stand-in for the platform's gateway settings: the real ones come from the engine, which cannot be had.
package alcatel.tess.hometop.gateways;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import java.util.Properties;

/**
 * The gateway's settings: the platform database's address and the names of the headers
 * that carry the clid, APN, client IP and protocol. The stand-in engine sets them from its
 * deployment file ({@code platform.dbase.address}, {@code platform.dbase.port},
 * {@code header.clid}, {@code header.apn}, {@code header.clip}, {@code header.protocol});
 * a command-line tool takes them from system properties of the same names.
 */
public class GWUtils
{
	private static Properties settings = System.getProperties();
	private static String dbaseAddress = setting("platform.dbase.address", null);
	private static int dbasePort = Integer.parseInt(setting("platform.dbase.port", "0"));

	public static void configure(Properties p)
	{
		settings = p;
		dbaseAddress = setting("platform.dbase.address", null);
		dbasePort = Integer.parseInt(setting("platform.dbase.port", "0"));
	}

	private static String setting(String key, String def)
	{
		String value = settings.getProperty(key);
		return value == null ? def : value.trim();
	}

	public static String getClidHeaderName()
	{
		return setting("header.clid", "X-Msisdn");
	}

	public static String getApnHeaderName()
	{
		return setting("header.apn", "X-Apn");
	}

	public static String getClipHeaderName()
	{
		return setting("header.clip", "X-Clip");
	}

	public static String getProtocolHeaderName()
	{
		return setting("header.protocol", "X-Protocol");
	}

	public static String getDbaseAddress()
	{
		return dbaseAddress;
	}

	public static int getDbasePort()
	{
		return dbasePort;
	}

	public static void setDbaseAddress(String host)
	{
		dbaseAddress = host;
	}

	public static void setDbasePort(int port)
	{
		dbasePort = port;
	}

	/**
	 * Tracing for a command-line tool: the tracer settings of its config.
	 */
	public static void initLogger(Config c, String name)
	{
		Properties p = new Properties();
		p.putAll(System.getProperties());
		p.putAll(c.getProperties());
		TracerManager.configure(p);
	}
}

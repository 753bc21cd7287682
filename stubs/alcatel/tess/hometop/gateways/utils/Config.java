// Stand-in for the platform's configuration class: the real one is part of the engine, which cannot be had.
package alcatel.tess.hometop.gateways.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A named set of string properties, empty or read from a properties file.
 */
public class Config
{
	private final String name;
	private final Properties props = new Properties();

	public Config()
	{
		this.name = "config";
	}

	public Config(String fileName) throws IOException
	{
		this.name = fileName;
		try (InputStream in = new FileInputStream(fileName)) {
			props.load(in);
		}
	}

	public Config(String name, Properties values)
	{
		this.name = name;
		props.putAll(values);
	}

	public String getName()
	{
		return name;
	}

	public Object setProperty(String key, String value)
	{
		return props.setProperty(key, value);
	}

	public String getString(String key, String def)
	{
		String value = props.getProperty(key);
		return value == null ? def : value.trim();
	}

	public Enumeration getKeys()
	{
		return props.propertyNames();
	}

	public Properties getProperties()
	{
		return props;
	}
}

// Stand-in for the engine's proxylet config: the engine cannot be had.
package com.caltarex.proxylet;

import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The parameters of one proxylet or listener of a deployment, with the engine-wide ones, and
 * the listeners told when they change at run time.
 */
public class ProxyletConfig
{
	private final Properties params;
	private final ProxyletContext context;
	private final boolean responseSide;
	private final List<ProxyletConfigListener> listeners = new CopyOnWriteArrayList<ProxyletConfigListener>();
	private String[] changed;

	public ProxyletConfig(Properties params, ProxyletContext context, boolean responseSide)
	{
		this.params = params;
		this.context = context;
		this.responseSide = responseSide;
	}

	public ProxyletContext getProxyletContext()
	{
		return context;
	}

	public boolean isResponseSide()
	{
		return responseSide;
	}

	public Properties getParameters()
	{
		return params;
	}

	public void registerProxyletConfigListener(ProxyletConfigListener l)
	{
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void deregisterProxyletConfigListener(ProxyletConfigListener l)
	{
		listeners.remove(l);
	}

	public String getStringParameter(String name) throws ProxyletException
	{
		String value = params.getProperty(name);
		if (value == null)
			throw new ProxyletException("missing parameter " + name);
		return value;
	}

	public String getStringParameter(String name, String def)
	{
		return params.getProperty(name, def);
	}

	public int getIntParameter(String name) throws ProxyletException
	{
		return Integer.parseInt(getStringParameter(name).trim());
	}

	public int getIntParameter(String name, int def)
	{
		String value = params.getProperty(name);
		return value == null ? def : Integer.parseInt(value.trim());
	}

	public boolean getBooleanParameter(String name, boolean def)
	{
		String value = params.getProperty(name);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	/**
	 * The names changed by the last change event; before any, every parameter name.
	 */
	public String[] getChangedParameters()
	{
		return changed != null ? changed : params.stringPropertyNames().toArray(new String[0]);
	}

	/**
	 * A run-time change: the value is stored, then the listeners are told.
	 */
	public void setParameter(String name, String value) throws ProxyletException
	{
		params.setProperty(name, value);
		changed = new String[] { name };
		ProxyletConfigEvent event = new ProxyletConfigEvent(this, changed);
		for (ProxyletConfigListener l : listeners)
			l.configEvent(event);
	}
}

// Stand-in for the engine's proxylet context: the engine cannot be had.
package com.caltarex.proxylet;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.proxylet.event.ProxyletContextEvent;
import com.caltarex.proxylet.event.ProxyletContextListener;
import com.caltarex.proxylet.mgmt.Monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the proxylets of one side (HTTP or RADIUS) share: logging on the tracer of the
 * context's name, the monitor, the deployment's resources and the context listeners.
 */
public class ProxyletContext
{
	private final Tracer tracer;
	private final File baseDir;
	private final Monitor monitor = new Monitor();
	private final List<ProxyletContextListener> listeners = new CopyOnWriteArrayList<ProxyletContextListener>();

	public ProxyletContext(String name, File baseDir)
	{
		this.tracer = TracerManager.getTracer(name);
		this.baseDir = baseDir;
	}

	public Monitor getMonitor()
	{
		return monitor;
	}

	public void log(String msg)
	{
		tracer.logInfo(msg);
	}

	public void log(String msg, Throwable t)
	{
		tracer.log(6, msg, t);
	}

	public void warn(String msg)
	{
		tracer.logWarn(msg);
	}

	public void warn(String msg, Throwable t)
	{
		tracer.logWarn(msg, t);
	}

	public void debug(String msg)
	{
		tracer.logDebug(msg);
	}

	public void debug(String msg, Throwable t)
	{
		tracer.log(7, msg, t);
	}

	public boolean isLogEnabled()
	{
		return tracer.isEnabled(6);
	}

	public boolean isWarnEnabled()
	{
		return tracer.isEnabled(4);
	}

	public boolean isDebugEnabled()
	{
		return tracer.isEnabled(7);
	}

	/**
	 * A deployment resource: a path relative to the deployment file's folder, or absolute.
	 */
	public InputStream getResourceAsStream(String path) throws IOException
	{
		File file = new File(path);
		return new FileInputStream(file.isAbsolute() ? file : new File(baseDir, path));
	}

	public void addProxyletContextListener(ProxyletContextListener l)
	{
		listeners.add(l);
	}

	public void fireProxyletContextEvent(ProxyletContextEvent event, boolean flag)
	{
		for (ProxyletContextListener l : listeners)
			l.contextEvent(event);
	}

	/**
	 * The end of the run: every context listener is told.
	 */
	public void destroy()
	{
		ProxyletContextEvent event = new ProxyletContextEvent(this, this);
		for (ProxyletContextListener l : listeners)
			l.contextDestroyed(event);
	}
}

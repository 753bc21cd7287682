// Stand-in for the platform's tracer: the real one is part of the engine, which cannot be had.
package alcatel.tess.hometop.gateways.tracer;

/**
 * A named trace channel that writes levelled lines to stderr. Levels are syslog-like:
 * 3 error, 4 warning, 5 notice, 6 info, 7 debug; a line is written when its level is
 * at most the level that {@link TracerManager} holds for this tracer's name.
 */
public class Tracer
{
	static final String[] LEVELS = { "EMERG", "ALERT", "CRIT", "ERR", "WARN", "NOTICE", "INFO", "DEBUG" };

	private final String name;
	private volatile boolean header = true;

	public Tracer(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public boolean isEnabled(int level)
	{
		return level <= TracerManager.getLevel(name);
	}

	/**
	 * With false, lines carry only the tracer's name and the message (access records).
	 */
	public void insertHeader(boolean on)
	{
		header = on;
	}

	public void log(int level, String msg)
	{
		log(level, msg, null);
	}

	public void log(int level, String msg, Throwable t)
	{
		if (!isEnabled(level))
			return;
		StringBuilder line = new StringBuilder();
		if (header) {
			line.append(LEVELS[Math.max(0, Math.min(level, 7))]).append(' ');
			String ctx = TracerManager.getContext();
			if (ctx != null)
				line.append('[').append(ctx).append("] ");
		}
		line.append(name).append(": ").append(msg);
		synchronized (Tracer.class) {
			System.err.println(line);
			if (t != null)
				t.printStackTrace(System.err);
		}
	}

	public void logDebug(String msg)
	{
		log(7, msg);
	}

	public void logInfo(String msg)
	{
		log(6, msg);
	}

	public void logNotice(String msg)
	{
		log(5, msg);
	}

	public void logWarn(String msg)
	{
		log(4, msg);
	}

	public void logWarn(String msg, Throwable t)
	{
		log(4, msg, t);
	}

	public void logErr(String msg, Throwable t)
	{
		log(3, msg, t);
	}
}

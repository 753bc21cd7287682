// Stand-in for the platform's tracer manager: the real one is part of the engine, which cannot be had.
package alcatel.tess.hometop.gateways.tracer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the tracers by name, their levels and the traced users. Settings (from the
 * deployment file or a tool's config): {@code tracer.level} and {@code tracer.<name>.level}
 * (a number 0-7 or a name such as debug), {@code tracer.users} (comma-separated clids
 * traced per user) and {@code tracer.msisdnsNullable}.
 */
public class TracerManager
{
	private static final Map<String, Tracer> tracers = new ConcurrentHashMap<String, Tracer>();
	private static final ThreadLocal<String> context = new ThreadLocal<String>();
	private static volatile Properties settings = new Properties();
	private static volatile Set<String> users = new HashSet<String>();

	public static void configure(Properties p)
	{
		settings = p;
		users = new HashSet<String>(Arrays.asList(p.getProperty("tracer.users", "").trim().split("\\s*,\\s*")));
		users.remove("");
	}

	static int getLevel(String name)
	{
		String level = settings.getProperty("tracer." + name + ".level", settings.getProperty("tracer.level", "5")).trim();
		int index = Arrays.asList(Tracer.LEVELS).indexOf(level.toUpperCase());
		return index >= 0 ? index : Integer.parseInt(level);
	}

	public static Tracer getTracer(String name)
	{
		return tracers.computeIfAbsent(name, Tracer::new);
	}

	/**
	 * The tracer of the current thread: the per-user channel once a context is set.
	 */
	public static Tracer getThreadTracer()
	{
		return getTracer(getContext() == null ? "pxlet" : "user");
	}

	/**
	 * Tags the current thread's traces with the user (null clears).
	 */
	public static void setContext(String clid)
	{
		context.set(clid);
	}

	public static String getContext()
	{
		return context.get();
	}

	public static boolean isContextEnabled(String clid)
	{
		return clid != null && users.contains(clid);
	}

	public static boolean isMsisdnsNullable()
	{
		return Boolean.parseBoolean(settings.getProperty("tracer.msisdnsNullable", "false").trim());
	}
}

package alcatel.tess.hometop.gateways.proxylet.engine;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Test helper: loads a deployment given as text into the stand-in engine, as its main does,
 * and runs scripts through it, collecting what it prints.
 */
public class EngineRunner
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final File dir;
	private final Engine engine;

	public EngineRunner(String deployment, File dir) throws Exception
	{
		Properties p = new Properties();
		p.load(new StringReader(deployment));
		this.dir = dir;
		this.engine = new Engine(p, dir, new PrintStream(out, true, StandardCharsets.UTF_8));
	}

	/**
	 * Runs the script; returns what the engine printed for it.
	 */
	public String run(String script) throws Exception
	{
		out.reset();
		engine.run(new BufferedReader(new StringReader(script)), dir);
		return out.toString(StandardCharsets.UTF_8);
	}

	public void destroy()
	{
		engine.destroy();
	}

	/**
	 * A one-shot run: load, run, destroy.
	 */
	public static String run(String deployment, String script, File dir) throws Exception
	{
		EngineRunner runner = new EngineRunner(deployment, dir);
		try {
			return runner.run(script);
		} finally {
			runner.destroy();
		}
	}
}

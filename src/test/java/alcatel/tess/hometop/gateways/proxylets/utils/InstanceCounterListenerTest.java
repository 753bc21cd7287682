package alcatel.tess.hometop.gateways.proxylets.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import com.caltarex.dbase.server.DbaseServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * InstanceCounterListener reads the counters that a running engine stores in table 10.
 */
class InstanceCounterListenerTest
{
	DbaseServer server;
	EngineRunner engine;

	@BeforeEach
	void start(@TempDir File dir) throws Exception
	{
		server = DbaseServer.start(0);
		engine = new EngineRunner("platform.dbase.address=127.0.0.1\nplatform.dbase.port=" + server.getPort() + "\n"
				+ "application.farm=farm1\napplication.group=http\napplication.instance=wap1\n"
				+ "http.request.chain=resolver\n"
				+ "resolver.class=alcatel.tess.hometop.gateways.proxylets.clid.ClidResolverProxylet\n"
				+ "resolver.clidResolver.class=alcatel.tess.hometop.gateways.proxylets.clid.HeaderClidResolver\n", dir);
	}

	@AfterEach
	void stop()
	{
		engine.destroy();
		server.close();
	}

	/** Runs one exchange; returns the engine's counters as "[a, b, ...]". */
	String exchange(String clid) throws Exception
	{
		String out = engine.run("http 10.20.30.40\nGET http://wap.example.com/ HTTP/1.1\nX-Msisdn: " + clid + "\n\n--\n"
				+ "HTTP/1.1 200 OK\nContent-Length: 2\n\nok\n.\ncounters\n");
		return out.substring(out.indexOf("counters resolver ") + 18).trim();
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "not seen in 10 s");
	}

	@Test
	void mainPrintsTheInstanceCounters() throws Exception
	{
		String[] counters = exchange("13800000001").replaceAll("[\\[\\] ]", "").split(",");
		StringBuilder expected = new StringBuilder("wap1:");
		for (int i = 0; i < counters.length; i++)
			expected.append(i).append('=').append(counters[i]).append(';');

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream savedOut = System.out;
		PrintStream savedErr = System.err;
		System.setProperty("platform.dbase.address", "127.0.0.1");
		System.setProperty("platform.dbase.port", String.valueOf(server.getPort()));
		GWUtils.configure(System.getProperties());
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
		Thread tool = new Thread(() -> {
			try {
				InstanceCounterListener.main(new String[] { "farm1", "http", "wap1" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			tool.start();
			await(() -> out.toString().contains("\n"));
			tool.interrupt();
			tool.join(5000);
		} finally {
			System.setOut(savedOut);
			System.setErr(savedErr);
			System.clearProperty("platform.dbase.address");
			System.clearProperty("platform.dbase.port");
		}
		// then it stops, an interrupted sleep being no error
		assertTrue(out.toString().replace("\r\n", "\n").startsWith(expected + "\n"), out.toString());
		assertFalse(tool.isAlive());
	}

	@Test
	void changedCountersAreSeenMissingInstancesSkippedDatabaseErrorsReported() throws Exception
	{
		String first = exchange("13800000001");
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		InstanceCounterListener listener = new InstanceCounterListener(new InstanceCounterListener.Callback() {
			public void instanceCounterUpdated(String instance, int[] counters)
			{
				seen.add(instance + Arrays.toString(counters));
			}

			public void instanceCounterError(String msg, Throwable e)
			{
				seen.add(msg);
			}
		}, 1);
		listener.listen("farm1", "http", "wap9");
		listener.listen("farm1", "http", "wap1");
		Thread thread = new Thread(listener);
		thread.start();
		try {
			await(() -> !seen.isEmpty());
			assertEquals(List.of("wap1" + first), seen);
			String second = exchange("");
			await(() -> seen.contains("wap1" + second));
			assertTrue(!first.equals(second) && List.copyOf(seen).stream().allMatch(s -> s.startsWith("wap1[")), seen.toString());
			server.close();
			await(() -> seen.contains("got database error"));
		} finally {
			thread.interrupt();
			thread.join(5000);
		}
	}
}

/*
 * Runs CookiesDbaseSerializer's main against a database server on a free port, capturing standard
 * output through main. The first test runs it twice and expects the same two printed lines both
 * times. Before the second run, a record for user1 is written directly into table 19. The second
 * test arranges a failing put, then a failing get, and expects an IOException each time.
 */
package alcatel.tess.hometop.gateways.proxylets.cookies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.caltarex.dbase.api.DbaseLib;
import com.caltarex.dbase.server.DbaseConnection;
import com.caltarex.dbase.server.DbaseServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CookiesDbaseSerializer's main stores user1's cookies in table 19 and reads them back.
 */
class CookiesDbaseSerializerToolTest
{
	/**
	 * Restores System.out in finally even when main throws, which the failure test relies on; CRLF
	 * becomes LF for the comparisons.
	 */
	static String main(String... args) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			CookiesDbaseSerializer.main(args);
		} finally {
			System.setOut(saved);
		}
		return out.toString().replace("\r\n", "\n");
	}

	@Test
	void mainStoresAndReadsBackOverAnExistingRecord(@TempDir File dir) throws Exception
	{
		File config = new File(dir, "cdbser.properties");
		// The config file only sets the tracer level; its path is main's first argument, before
		// address and port.
		Files.writeString(config.toPath(), "tracer.level=notice\n");
		DbaseServer server = DbaseServer.start(0);
		DbaseLib table = new DbaseLib(19);
		try {
			String port = String.valueOf(server.getPort());
			assertEquals("cookies1\ncookies2\n", main(config.getPath(), "127.0.0.1", port));

			ByteArrayOutputStream old = new ByteArrayOutputStream();
			// A writeUTF-encoded cookie string, stored under user1 below, so that main's next run
			// meets an existing record.
			new DataOutputStream(old).writeUTF("SID=31d4d96e407aad42; Path=/; Domain=example.com");
			table.connect("127.0.0.1", server.getPort());
			// The record goes in through a separate DbaseLib connection on the same table 19.
			table.forceUpdate("user1".getBytes(), old.toByteArray(), 0);
			assertEquals("cookies1\ncookies2\n", main(config.getPath(), "127.0.0.1", port));
		} finally {
			table.disconnect();
			server.close();
		}
	}

	@Test
	void mainFailsWhenTheStoreFailsTwice(@TempDir File dir) throws Exception
	{
		File config = new File(dir, "cdbser.properties");
		Files.writeString(config.toPath(), "tracer.level=err\n");
		DbaseServer server = DbaseServer.start(0);
		try {
			String port = String.valueOf(server.getPort());
			// Each round arranges a failure with status -5 for one operation, PUT and then GET,
			// and main must end in an IOException.
			for (int op : new int[] { DbaseConnection.PUT, DbaseConnection.GET }) {
				server.fail(op, -5);
				assertThrows(IOException.class, () -> main(config.getPath(), "127.0.0.1", port));
			}
		} finally {
			server.close();
		}
	}
}

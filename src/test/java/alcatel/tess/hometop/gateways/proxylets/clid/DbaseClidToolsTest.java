/*
 * Tests three command-line tools against a database server started on a free port. Each tool's
 * main is called through run, which captures what it prints, and the text is compared with the
 * expected lines. The calls depend on their order. The first populator run adds one clid. The
 * second run meets that clid as a duplicate and adds the other. The listing then shows both. Two
 * deletor runs remove the first clid and then skip it as missing.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.caltarex.dbase.server.DbaseServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DbaseClidPopulator, DbaseClidList and DbaseClidDeletor run through their main against
 * the database server.
 */
class DbaseClidToolsTest
{
	interface Main
	{
		void run(String[] args) throws Exception;
	}

	/**
	 * Swaps System.out for a buffer while main runs and restores it in finally, even if main
	 * throws, so later output and other tests are unaffected. CRLF becomes LF so the expected
	 * strings hold on any platform.
	 */
	static String run(Main main, String... args) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			main.run(args);
		} finally {
			System.setOut(saved);
		}
		return out.toString().replace("\r\n", "\n");
	}

	@Test
	void clidsAreAddedListedAndRemovedExistingAndMissingOnesSkipped(@TempDir File dir) throws Exception
	{
		// Port 0 lets the server take a free port, which getPort reads back for the tools'
		// arguments.
		DbaseServer server = DbaseServer.start(0);
		try {
			String port = String.valueOf(server.getPort());
			String first = new File(dir, "first.properties").getPath();
			String second = new File(dir, "second.properties").getPath();
			Files.writeString(new File(first).toPath(), "+8613800000001=yes\n");
			Files.writeString(new File(second).toPath(), "+8613800000001=yes\n+8613800000002=yes\n");
			// Every tool prints this line first, so each expected output begins with it.
			String connecting = "Connecting to database on persaddr= 127.0.0.1,port=" + port + "\n";

			run(DbaseClidPopulator::main, "127.0.0.1", port, first);
			// the properties file's keys come in no set order: the new clid's line is taken out
			assertEquals(connecting + "msisdn=+8613800000001\nentry +8613800000001 already existing; skipped\n",
					run(DbaseClidPopulator::main, "127.0.0.1", port, second).replace("msisdn=+8613800000002\n", ""));
			// After both populator runs the list holds two clids, and the duplicate appears once.
			assertEquals(connecting + "Authorized msisdn list : \n+8613800000001\n+8613800000002\n",
					run(DbaseClidList::main, "127.0.0.1", port));

			assertEquals(connecting + "msisdn=+8613800000001\n", run(DbaseClidDeletor::main, "127.0.0.1", port, first));
			// Deleting the same file again finds the clid gone: the tool reports it and skips it
			// rather than failing.
			assertEquals(connecting + "msisdn=+8613800000001\nentry +8613800000001 not existing; skipped\n",
					run(DbaseClidDeletor::main, "127.0.0.1", port, first));
			assertEquals(connecting + "Authorized msisdn list : \n+8613800000002\n", run(DbaseClidList::main, "127.0.0.1", port));
		} finally {
			// Closed in finally so a failed assertion does not leave the server running.
			server.close();
		}
	}
}

/*
 * Tests DbaseSerializer both as a command-line tool and as an object. main captures what
 * DbaseSerializer.main prints on stdout and turns CRLF line ends into newlines, so the expected
 * strings hold on any platform. The first test shows the tool printing the value stored under a
 * key before it stores the new one. The second restarts the server on the same port between calls
 * and checks that the serializer keeps working.
 */
package com.caltarex.radius.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.caltarex.dbase.server.DbaseServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * DbaseSerializer's main against the database server, and the serializer's reconnection.
 */
class DbaseSerializerToolTest
{
	static String main(String... args) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			DbaseSerializer.main(args);
		} finally {
			System.setOut(saved);
		}
		return out.toString().replace("\r\n", "\n");
	}

	@Test
	void mainPrintsTheStoredValueThenReplacesIt() throws Exception
	{
		DbaseServer server = DbaseServer.start(0);
		try {
			String port = String.valueOf(server.getPort());
			// The arguments are host, port, 40, 60, key and value. The first run finds null, and
			// each later run prints what the run before it stored, so the same value sent twice is
			// read back unchanged.
			assertEquals("deserializing ... null\nserializing ...\ndone\n",
					main("127.0.0.1", port, "40", "60", "10.1.2.3", "+8613800000001"));
			assertEquals("deserializing ... +8613800000001\nserializing ...\ndone\n",
					main("127.0.0.1", port, "40", "60", "10.1.2.3", "+8613800000002"));
			assertEquals("deserializing ... +8613800000002\nserializing ...\ndone\n",
					main("127.0.0.1", port, "40", "60", "10.1.2.3", "+8613800000002"));
		} finally {
			server.close();
		}
	}

	@Test
	void aBrokenConnectionIsReopenedAndTheRequestRetried() throws Exception
	{
		DbaseServer server = DbaseServer.start(0);
		int port = server.getPort();
		DbaseSerializer serializer = new DbaseSerializer("127.0.0.1", port, 40, 60, true);
		try {
			serializer.serialize("10.1.2.3", new DbaseSerializer.Data("+8613800000001"));
			// The restart leaves the old connection broken and the server empty. The next call
			// must reopen the connection and retry, returning null for the lost value rather than
			// failing.
			server.close();
			server = DbaseServer.start(port);
			assertNull(serializer.deserialize("10.1.2.3", DbaseSerializer.Data.class.getName()));
			server.close();
			// A second restart checks that a write is retried on a new connection as well, and
			// reads the stored value back.
			server = DbaseServer.start(port);
			serializer.serialize("10.1.2.3", new DbaseSerializer.Data("+8613800000002"));
			assertEquals("+8613800000002", serializer.deserialize("10.1.2.3", DbaseSerializer.Data.class.getName()).toString());
			// a stored value read as a class that cannot read it is an error, not a missing key
			assertThrows(IOException.class, () -> serializer.deserialize("10.1.2.3", String.class.getName()));
		} finally {
			serializer.close();
			server.close();
		}
	}
}

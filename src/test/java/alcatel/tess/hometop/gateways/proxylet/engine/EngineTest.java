/*
 * Runs the example deployment and script through EngineRunner and checks the engine's whole
 * printed trace: the forwarded request, then the response unchanged.
 */
package alcatel.tess.hometop.gateways.proxylet.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The pass-through proxylets, run by the engine from the example deployment and script.
 */
class EngineTest
{
	@Test
	void passThroughProxyletsLeaveTheExchangeUnchanged() throws Exception
	{
		// A relative path, so the test must run from the project root.
		File examples = new File("examples");
		String out = EngineRunner.run(Files.readString(new File(examples, "deployment.properties").toPath()),
				Files.readString(new File(examples, "script.txt").toPath()), examples);
		// Line endings are turned into \n first, so the check holds whichever separator the engine
		// prints.
		assertEquals(">>> 10.0.0.1 request forwarded\n"
				+ "GET http://www.example.com/index.html HTTP/1.1\n"
				+ "Host: www.example.com\n"
				+ "User-Agent: ExampleBrowser/1.0\n\n\n"
				+ "<<< 10.0.0.1 response\n"
				+ "HTTP/1.1 200 OK\n"
				+ "Content-Type: text/html\n"
				+ "Content-Length: 38\n\n"
				+ "<html><body>Hello, world</body></html>\n", out.replace("\r\n", "\n"));
	}
}

// Stand-in for the proxy engine that loads and drives the proxylets: the engine cannot be had.
package alcatel.tess.hometop.gateways.proxylet.engine;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.mgmt.bos.AppState;
import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletContextListener;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.http.BufferedHttpRequestProxylet;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpURL;
import com.caltarex.proxylet.http.HttpUtils;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;
import com.caltarex.proxylet.http.event.AbortEvent;
import com.caltarex.proxylet.http.event.DisconnectionEvent;
import com.caltarex.proxylet.http.event.HttpSessionEvent;
import com.caltarex.proxylet.http.event.HttpSessionListener;
import com.caltarex.proxylet.http.event.ServiceTimeoutEvent;
import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.proxylet.mgmt.Monitorable;
import com.caltarex.proxylet.radius.RadiusAttribute;
import com.caltarex.proxylet.radius.RadiusMessage;
import com.caltarex.proxylet.radius.acct.AccountingRequest;
import com.caltarex.proxylet.radius.acct.AccountingRequestProxylet;
import com.caltarex.proxylet.radius.auth.AccessRequest;
import com.caltarex.proxylet.radius.auth.AccessRequestProxylet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The stand-in engine: loads a deployment file (chains, listeners, parameters) and drives a
 * script of HTTP exchanges, RADIUS requests, events and management commands through the
 * proxylets, as the real engine calls them. Run as
 * {@code Engine <deployment.properties> <script>}; exchanges are printed on stdout, traces on
 * stderr.
 */
public class Engine
{
	private static final String[] ENGINE_WIDE = { "application.name", "application.instance", "application.host" };

	private final Properties deployment;
	private final File baseDir;
	private final PrintStream out;
	private final ProxyletContext httpContext;
	private final ProxyletContext radiusContext;
	private final List<HttpSessionListener> sessionListeners = new ArrayList<HttpSessionListener>();
	private final Set<String> sessionListenerNames = new HashSet<String>();
	private final Map<Monitorable, String> monitorables = new LinkedHashMap<Monitorable, String>();
	private final List<Entry> requestChain;
	private final List<Entry> responseChain;
	private final List<Entry> accountingChain;
	private final List<Entry> accessChain;
	private final Map<String, HttpSessionFacade> sessions = new HashMap<String, HttpSessionFacade>();
	private final Map<String, HttpResponse> lastExchange = new HashMap<String, HttpResponse>();
	private final int chunkSize;
	private int[] storedCounters;

	/** One proxylet in its place in a chain. */
	private static class Entry
	{
		final String name;
		final Object proxylet;
		final ProxyletConfig config;

		Entry(String name, Object proxylet, ProxyletConfig config)
		{
			this.name = name;
			this.proxylet = proxylet;
			this.config = config;
		}
	}

	/** A proxylet that handles the message being processed, with its state across chunks. */
	private static class Stage
	{
		final Object proxylet;
		final ByteArrayOutputStream buffered = new ByteArrayOutputStream();
		HttpBody.ChunkInputStream stream;

		Stage(Object proxylet)
		{
			this.proxylet = proxylet;
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2) {
			System.err.println("usage: java " + Engine.class.getName() + " <deployment.properties> <script>");
			System.exit(2);
		}
		File file = new File(args[0]).getAbsoluteFile();
		Properties deployment = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			deployment.load(in);
		}
		Engine engine = new Engine(deployment, file.getParentFile(), System.out);
		File script = new File(args[1]).getAbsoluteFile();
		try (BufferedReader reader = new BufferedReader(new FileReader(script, StandardCharsets.UTF_8))) {
			engine.run(reader, script.getParentFile());
		} finally {
			engine.destroy();
		}
		System.exit(0);
	}

	/**
	 * Loads the deployment: engine settings, listeners, then the chains, each proxylet created
	 * and initialised in its place.
	 *
	 * @param baseDir the folder that relative resource paths start from
	 */
	public Engine(Properties deployment, File baseDir, PrintStream out) throws Exception
	{
		this.deployment = deployment;
		this.baseDir = baseDir;
		this.out = out;
		TracerManager.configure(deployment);
		GWUtils.configure(deployment);
		ProxyletConstants.byPassSwitch = Boolean.parseBoolean(setting("engine.byPassSwitch", "false"));
		chunkSize = Integer.parseInt(setting("http.chunk.size", "4096"));
		httpContext = new ProxyletContext("http", baseDir);
		radiusContext = new ProxyletContext("radius", baseDir);
		for (String name : names("http.session.listeners"))
			sessionListeners.add((HttpSessionListener) create(name));
		for (String name : names("http.context.listeners"))
			httpContext.addProxyletContextListener((ProxyletContextListener) create(name));
		for (String name : names("radius.context.listeners"))
			radiusContext.addProxyletContextListener((ProxyletContextListener) create(name));
		requestChain = chain("http.request.chain", httpContext, false);
		responseChain = chain("http.response.chain", httpContext, true);
		accountingChain = chain("radius.accounting.chain", radiusContext, false);
		accessChain = chain("radius.access.chain", radiusContext, false);
	}

	private String setting(String key, String def)
	{
		return deployment.getProperty(key, def).trim();
	}

	private List<String> names(String key)
	{
		List<String> names = new ArrayList<String>();
		for (String name : setting(key, "").split(","))
			if (!name.trim().isEmpty())
				names.add(name.trim());
		return names;
	}

	private Object create(String name) throws Exception
	{
		String className = deployment.getProperty(name + ".class");
		if (className == null)
			throw new IllegalArgumentException("no " + name + ".class in the deployment");
		return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
	}

	private List<Entry> chain(String key, ProxyletContext context, boolean responseSide) throws Exception
	{
		List<Entry> chain = new ArrayList<Entry>();
		for (String name : names(key)) {
			Properties params = new Properties();
			for (String global : ENGINE_WIDE)
				if (deployment.getProperty(global) != null)
					params.setProperty(global, deployment.getProperty(global));
			for (String property : deployment.stringPropertyNames())
				if (property.startsWith(name + ".") && !property.equals(name + ".class"))
					params.setProperty(property.substring(name.length() + 1), deployment.getProperty(property));
			Entry entry = new Entry(name, create(name), new ProxyletConfig(params, context, responseSide));
			List<Monitorable> before = new ArrayList<Monitorable>(context.getMonitor().getMonitorables());
			((Proxylet) entry.proxylet).init(entry.config);
			for (Monitorable m : context.getMonitor().getMonitorables())
				if (!before.contains(m))
					monitorables.put(m, name);
			// A proxylet named in both HTTP chains hears of each session once, through its first entry.
			if (entry.proxylet instanceof HttpSessionListener && sessionListenerNames.add(name))
				sessionListeners.add((HttpSessionListener) entry.proxylet);
			chain.add(entry);
		}
		return chain;
	}

	/**
	 * Runs a script, one command a line (see the README); '#' starts a comment line.
	 *
	 * @param dir the folder that '@file' bodies are read from
	 */
	public void run(BufferedReader script, File dir) throws Exception
	{
		for (String line; (line = script.readLine()) != null;) {
			// each command runs as a new request of the engine: no user's trace context yet
			TracerManager.setContext(null);
			String[] words = line.trim().split("\\s+");
			try {
				switch (words[0]) {
				case "":
					break;
				case "http":
					http(words[1], lines(script, "--"), lines(script, "."), dir);
					break;
				case "radius":
					radius(words);
					break;
				case "event":
					event(words[1], words[2]);
					break;
				case "end":
					endSession(words[1]);
					break;
				case "set":
					set(words[1], line.trim().split("\\s+", 3)[2]);
					break;
				case "counters":
					for (Map.Entry<Monitorable, String> m : monitorables.entrySet())
						out.println("counters " + m.getValue() + " " + Arrays.toString(m.getKey().getCounters()));
					break;
				case "command":
					for (Map.Entry<Monitorable, String> m : monitorables.entrySet())
						if (m.getValue().equals(words[1]))
							m.getKey().commandEvent(new CommandEvent(Integer.parseInt(words[2])));
					break;
				default:
					if (!words[0].startsWith("#"))
						throw new IllegalArgumentException("unknown script command: " + line);
				}
			} catch (Exception e) {
				// a proxy engine reports a failed command and goes on with the next one
				System.err.println("command failed: " + line.trim() + ": " + e);
			}
			storeState();
		}
		out.flush();
	}

	/**
	 * Unloads the proxylets and tells the context listeners.
	 */
	public void destroy()
	{
		for (List<Entry> chain : Arrays.asList(requestChain, responseChain, accountingChain, accessChain))
			for (Entry e : chain)
				((Proxylet) e.proxylet).destroy();
		httpContext.destroy();
		radiusContext.destroy();
	}

	/**
	 * Stores the monitorables' counters, when they changed, as this instance's state in the
	 * platform database (settings application.farm, application.group, application.instance).
	 */
	private void storeState()
	{
		String farm = deployment.getProperty("application.farm");
		if (farm == null || GWUtils.getDbaseAddress() == null)
			return;
		int[] counters = new int[0];
		for (Monitorable m : monitorables.keySet()) {
			int[] more = m.getCounters();
			counters = Arrays.copyOf(counters, counters.length + more.length);
			System.arraycopy(more, 0, counters, counters.length - more.length, more.length);
		}
		if (Arrays.equals(counters, storedCounters))
			return;
		try {
			new AppState(setting("application.instance", "engine"), counters).store(farm.trim(), setting("application.group", ""), 0);
			storedCounters = counters;
		} catch (IOException e) {
			httpContext.warn("cannot store the instance state", e);
		}
	}

	private static List<String> lines(BufferedReader script, String end) throws IOException
	{
		List<String> lines = new ArrayList<String>();
		for (String line; (line = script.readLine()) != null && !line.equals(end);)
			lines.add(line);
		return lines;
	}

	// HTTP

	private void http(String client, List<String> requestLines, List<String> responseLines, File dir) throws Exception
	{
		HttpSessionFacade session = sessions.get(client);
		if (session == null) {
			session = new HttpSessionFacade(client, client, httpContext);
			sessions.put(client, session);
			for (HttpSessionListener l : sessionListeners)
				l.sessionCreated(new HttpSessionEvent(session));
		}
		session.access();
		String[] requestLine = requestLines.get(0).split(" ");
		HttpHeaders headers = new HttpHeaders(null);
		int body = parseHeaders(requestLines, headers);
		String url = requestLine[1];
		if (url.startsWith("/"))
			url = "http://" + headers.getHeader("Host") + url;
		HttpRequest request = new HttpRequest(session, requestLine[0], new HttpURL(url), requestLine[2], httpContext);
		request.getHeaders().getFields().addAll(headers.getFields());
		request.getBody().setChunk(body(requestLines, body, dir), null);
		lastExchange.put(client, request.getResponse());

		String answeredBy = requestChain(request);
		HttpResponse response = request.getResponse();
		if (answeredBy == null) {
			out.println(">>> " + client + " request forwarded");
			out.println(request.getProlog().getMethod() + " " + url + " " + request.getProlog().getProtocol());
			print(request.getHeaders(), request.getBody());
			String[] statusLine = responseLines.get(0).split(" ", 3);
			response.getProlog().setProtocol(statusLine[0]);
			response.getProlog().setStatus(Integer.parseInt(statusLine[1]));
			response.getProlog().setReason(statusLine.length > 2 ? statusLine[2] : null);
			response.getBody().setChunk(body(responseLines, parseHeaders(responseLines, response.getHeaders()), dir), null);
		} else
			out.println(">>> " + client + " request answered by " + answeredBy);
		responseChain(response);
		out.println("<<< " + client + " response");
		printStatus(response);
		print(response.getHeaders(), response.getBody());
		if (session.isDestroyed())
			endSession(client);
	}

	private static int parseHeaders(List<String> lines, HttpHeaders headers)
	{
		int i = 1;
		for (; i < lines.size() && !lines.get(i).isEmpty(); i++) {
			int colon = lines.get(i).indexOf(':');
			headers.addHeader(lines.get(i).substring(0, colon).trim(), lines.get(i).substring(colon + 1).trim());
		}
		return i + 1;
	}

	/**
	 * The body lines joined by newlines, or the bytes of the file that a line '@file' names.
	 */
	private static byte[] body(List<String> lines, int from, File dir) throws IOException
	{
		if (from >= lines.size())
			return new byte[0];
		if (from == lines.size() - 1 && lines.get(from).startsWith("@")) {
			File file = new File(lines.get(from).substring(1));
			return Files.readAllBytes((file.isAbsolute() ? file : new File(dir, file.getPath())).toPath());
		}
		return String.join("\n", lines.subList(from, lines.size())).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @return the name of the proxylet that answered the request itself, or null
	 */
	private String requestChain(HttpRequest request) throws ProxyletException
	{
		List<Stage> stages = new ArrayList<Stage>();
		for (Entry e : requestChain) {
			if (e.proxylet instanceof StreamedHttpRequestProxylet) {
				StreamedHttpRequestProxylet p = (StreamedHttpRequestProxylet) e.proxylet;
				if (p.accept(request.getProlog(), request.getHeaders()) == 0)
					continue;
				stages.add(new Stage(p));
				if (p.doRequestHeaders(request.getProlog(), request.getHeaders()) == 10005)
					return e.name;
			} else if (((BufferedHttpRequestProxylet) e.proxylet).accept(request.getProlog(), request.getHeaders()) != 0)
				stages.add(new Stage(e.proxylet));
		}
		flow(stages, request.getBody(), request.getHeaders(), false);
		return null;
	}

	private void responseChain(HttpResponse response) throws ProxyletException
	{
		List<Stage> stages = new ArrayList<Stage>();
		for (Entry e : responseChain) {
			if (e.proxylet instanceof StreamedHttpResponseProxylet) {
				StreamedHttpResponseProxylet p = (StreamedHttpResponseProxylet) e.proxylet;
				if (p.accept(response.getProlog(), response.getHeaders()) == 0)
					continue;
				stages.add(new Stage(p));
				p.doResponseHeaders(response.getProlog(), response.getHeaders());
			} else if (((BufferedHttpResponseProxylet) e.proxylet).accept(response.getProlog(), response.getHeaders()) != 0)
				stages.add(new Stage(e.proxylet));
		}
		flow(stages, response.getBody(), response.getHeaders(), true);
	}

	/**
	 * Passes the body through the stages in chunks of http.chunk.size bytes (one empty chunk
	 * for no body): each streamed stage gets each chunk, a buffered stage the whole body once
	 * the last chunk reached it.
	 */
	private void flow(List<Stage> stages, HttpBody body, HttpHeaders headers, boolean response) throws ProxyletException
	{
		byte[] data = body.getContent();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		int chunks = Math.max(1, (data.length + chunkSize - 1) / chunkSize);
		for (int i = 0; i < chunks; i++)
			push(stages, 0, body, headers, response,
					Arrays.copyOfRange(data, i * chunkSize, Math.min(data.length, (i + 1) * chunkSize)), i == chunks - 1, result);
		body.setChunk(result.toByteArray(), null);
	}

	private void push(List<Stage> stages, int index, HttpBody body, HttpHeaders headers, boolean response, byte[] chunk,
			boolean last, ByteArrayOutputStream result) throws ProxyletException
	{
		if (index == stages.size()) {
			result.write(chunk, 0, chunk.length);
			return;
		}
		Stage stage = stages.get(index);
		Object p = stage.proxylet;
		if (p instanceof BufferedHttpRequestProxylet && !response || p instanceof BufferedHttpResponseProxylet && response) {
			stage.buffered.write(chunk, 0, chunk.length);
			if (!last)
				return;
			byte[] whole = stage.buffered.toByteArray();
			body.setChunk(whole, null);
			if (response)
				((BufferedHttpResponseProxylet) p).doResponse(body.getResponse());
			else
				((BufferedHttpRequestProxylet) p).doRequest(body.getRequest());
			if (!Arrays.equals(whole, body.getContent()))
				headers.setHeader("Content-Length", String.valueOf(body.getSize()));
		} else {
			body.setChunk(chunk, stage.stream);
			if (response)
				((StreamedHttpResponseProxylet) p).doResponseBody(body, last);
			else
				((StreamedHttpRequestProxylet) p).doRequestBody(body, last);
			stage.stream = body.getChunkInputStream();
		}
		push(stages, index + 1, body, headers, response, body.getContent(), last, result);
	}

	private void printStatus(HttpResponse response)
	{
		int status = response.getProlog().getStatus();
		String reason = response.getProlog().getReason();
		out.println(response.getProlog().getProtocol() + " " + status + " " + (reason != null ? reason : HttpUtils.getHttpReason(status)));
	}

	private void print(HttpHeaders headers, HttpBody body)
	{
		for (String[] field : headers.getFields())
			out.println(field[0] + ": " + field[1]);
		out.println();
		out.write(body.getInternalContent(), 0, body.getSize());
		out.println();
	}

	private void event(String client, String kind)
	{
		HttpResponse response = lastExchange.get(client);
		ProxyletEvent event;
		if (kind.equals("abort"))
			event = new AbortEvent(this, response);
		else if (kind.equals("timeout"))
			event = new ServiceTimeoutEvent(this, response);
		else if (kind.equals("flow-control"))
			event = new ProxyletEvent(new FlowControl(), response);
		else
			event = new DisconnectionEvent(this, response, kind.equals("disconnect-client"));
		for (List<Entry> chain : Arrays.asList(requestChain, responseChain))
			for (Entry e : chain)
				if (e.proxylet instanceof ProxyletEventListener)
					((ProxyletEventListener) e.proxylet).proxyletEvent(event);
		out.println("<<< " + client + " " + kind);
		printStatus(response);
	}

	/**
	 * The engine's flow control: the source of the event that rejects an exchange under load.
	 */
	private static class FlowControl
	{
	}

	private void endSession(String client)
	{
		HttpSessionFacade session = sessions.remove(client);
		if (session != null)
			for (HttpSessionListener l : sessionListeners)
				l.sessionDestroyed(new HttpSessionEvent(session));
	}

	private void set(String name, String assignment) throws ProxyletException
	{
		int eq = assignment.indexOf('=');
		for (List<Entry> chain : Arrays.asList(requestChain, responseChain, accountingChain, accessChain))
			for (Entry e : chain)
				if (e.name.equals(name))
					e.config.setParameter(assignment.substring(0, eq).trim(), assignment.substring(eq + 1).trim());
	}

	// RADIUS

	private void radius(String[] words)
	{
		boolean accounting = words[1].equals("accounting");
		RadiusMessage request = accounting ? new AccountingRequest() : new AccessRequest();
		for (int i = 2; i < words.length; i++)
			request.addRadiusAttribute(attribute(words[i]));
		for (Entry e : accounting ? accountingChain : accessChain) {
			int accept = accounting ? ((AccountingRequestProxylet) e.proxylet).accept((AccountingRequest) request)
					: ((AccessRequestProxylet) e.proxylet).accept((AccessRequest) request);
			if (accept != 1 && accept != 2)
				continue;
			int result = accounting ? ((AccountingRequestProxylet) e.proxylet).doRequest((AccountingRequest) request)
					: ((AccessRequestProxylet) e.proxylet).doRequest((AccessRequest) request);
			if (result == 100) {
				out.println("<<< radius " + words[1] + " answered by " + e.name + ": "
						+ print(accounting ? ((AccountingRequest) request).getResponse() : ((AccessRequest) request).getResponse()));
				return;
			}
		}
		out.println(">>> radius " + words[1] + " forwarded: " + print(request));
	}

	/**
	 * An attribute of the script: {@code <type>=<value>} or {@code 26:<vendor>:<type>=<value>},
	 * the value as text or 0x-prefixed hex.
	 */
	private static RadiusAttribute attribute(String word)
	{
		int eq = word.indexOf('=');
		String value = word.substring(eq + 1);
		byte[] bytes;
		if (value.startsWith("0x")) {
			bytes = new byte[(value.length() - 2) / 2];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) Integer.parseInt(value.substring(2 + 2 * i, 4 + 2 * i), 16);
		} else
			bytes = value.getBytes(StandardCharsets.UTF_8);
		String[] type = word.substring(0, eq).split(":");
		if (type.length == 1)
			return new RadiusAttribute(Integer.parseInt(type[0]), bytes);
		int vendor = Integer.parseInt(type[1]);
		ByteArrayOutputStream vsa = new ByteArrayOutputStream();
		vsa.write(vendor >>> 24);
		vsa.write(vendor >>> 16);
		vsa.write(vendor >>> 8);
		vsa.write(vendor);
		vsa.write(Integer.parseInt(type[2]));
		vsa.write(bytes.length + 2);
		vsa.write(bytes, 0, bytes.length);
		return new RadiusAttribute(26, vsa.toByteArray());
	}

	/**
	 * The message's code and attributes in the script's syntax.
	 */
	private static String print(RadiusMessage message)
	{
		StringBuilder sb = new StringBuilder("code=").append(message.getCode());
		for (RadiusAttribute a : message.getRadiusAttributes()) {
			byte[] v = a.getValue();
			boolean text = v.length > 0;
			for (byte b : v)
				text &= b >= 0x20 && b < 0x7f && b != ' ';
			sb.append(' ').append(text ? a.getType() + "=" + new String(v, StandardCharsets.US_ASCII) : a.toString());
		}
		return sb.toString();
	}
}

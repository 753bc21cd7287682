package alcatel.tess.hometop.gateways.proxylet.engine;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: an LDAP directory (UnboundID's in-memory server) on a free loopback port, without
 * schema checking (any object class and attribute), holding base DN {@link #BASE} loaded from
 * LDIF text, and accepting binds as {@link #ADMIN_DN} / {@link #ADMIN_PASSWORD} or anonymous
 * ones. Entries can be read back with {@code getServer().getEntry(dn)}.
 */
public class LdapTestServer implements AutoCloseable
{
	public static final String BASE = "dc=example,dc=com";
	public static final String ADMIN_DN = "cn=Directory Manager";
	public static final String ADMIN_PASSWORD = "secret";

	private final InMemoryDirectoryServer server;

	/**
	 * @param ldif the entries, base entry included (as in examples/ldap/directory.ldif)
	 */
	public LdapTestServer(String ldif) throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setSchema(null);
		config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, new LDIFReader(new ByteArrayInputStream(ldif.getBytes(StandardCharsets.UTF_8))));
		server.startListening();
	}

	public InMemoryDirectoryServer getServer()
	{
		return server;
	}

	/**
	 * The URL for the ldap.ldapUrl parameter: ldap://127.0.0.1:&lt;port&gt;
	 */
	public String getUrl()
	{
		return "ldap://127.0.0.1:" + server.getListenPort();
	}

	public void close()
	{
		server.shutDown(true);
	}
}

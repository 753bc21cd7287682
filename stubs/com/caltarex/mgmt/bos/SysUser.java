// Stand-in for the platform's user registry: the platform cannot be had.
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.server.DbaseConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A user registered in the platform's user registry, kept in table {@link #TABLE} of the
 * platform database at its default address: name (the clid, may be null), description (the
 * IP address) and the user's {@link SysUserInterface}, under a {@link SysUserKey}. Records
 * expire after their maxAge unless kept alive.
 */
public class SysUser
{
	public static final int TABLE = 1;
	static final Charset UTF8 = StandardCharsets.UTF_8;
	private static final DbaseConnection registry = new DbaseConnection(null, 0);

	private final String name;
	private final String desc;
	private final boolean raiseTimeout;
	private SysUserInterface userInterface;
	private SysUserKey key;

	protected SysUser(String name, String desc, boolean raiseTimeout)
	{
		this.name = name;
		this.desc = desc;
		this.raiseTimeout = raiseTimeout;
	}

	protected void setUserInterface(SysUserInterface i)
	{
		userInterface = i;
	}

	public SysUserInterface getUserInterface()
	{
		return userInterface;
	}

	public SysUserKey getKey()
	{
		return key;
	}

	public String getUserDesc()
	{
		return desc;
	}

	/**
	 * Writes a new record of this user for maxAge seconds (0: no expiry), in place of the
	 * records of the same address whose interface matches this user's, and returns its key;
	 * the first argument is not used.
	 */
	public SysUserKey store(Object x, int maxAge) throws IOException
	{
		try {
			for (SysUser user : getAllUsersByIp(desc))
				if (userInterface.matches(user.userInterface))
					removeIfExists(user.key);
		} catch (ReflectiveOperationException e) {
			throw new IOException("could not read the registered users", e);
		}
		String id = desc + "/" + (name == null ? "" : name) + "/" + UUID.randomUUID();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(name != null);
		if (name != null)
			out.writeUTF(name);
		out.writeUTF(desc);
		out.writeBoolean(raiseTimeout);
		out.writeUTF(userInterface.getClass().getName());
		userInterface.toByteArray(out);
		out.flush();
		SysUserKey k = new SysUserKey(id.getBytes(UTF8));
		if (request(DbaseConnection.PUT, k.key, bytes.toByteArray(), maxAge * 1000L, null) != 0)
			throw new IOException("could not store user " + k);
		key = k;
		return k;
	}

	public static void remove(SysUserKey k) throws IOException
	{
		if (request(DbaseConnection.REMOVE, k.key, null, 0, null) != 0)
			throw new IOException("user not registered: " + k);
	}

	/**
	 * Removes the user's record if there is one; a null key is ignored.
	 */
	public static void removeIfExists(SysUserKey k) throws IOException
	{
		if (k != null)
			request(DbaseConnection.REMOVE, k.key, null, 0, null);
	}

	/**
	 * The users registered with this IP address, each rebuilt with its interface.
	 */
	public static SysUser[] getAllUsersByIp(String ip) throws IOException, ReflectiveOperationException
	{
		byte[] prefix = (ip + "/").getBytes(UTF8);
		List<byte[]> keys = new ArrayList<byte[]>();
		request(DbaseConnection.LIST, null, null, 0, keys);
		List<SysUser> users = new ArrayList<SysUser>();
		for (byte[] k : keys) {
			if (!startsWith(k, prefix))
				continue;
			List<byte[]> value = new ArrayList<byte[]>();
			if (request(DbaseConnection.GET, k, null, 0, value) != 0)
				continue;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(value.get(0)));
			String name = in.readBoolean() ? in.readUTF() : null;
			SysUser user = new SysUser(name, in.readUTF(), in.readBoolean());
			SysUserInterface ui = (SysUserInterface) Class.forName(in.readUTF()).getConstructor().newInstance();
			ui.decode(in);
			user.setUserInterface(ui);
			user.key = new SysUserKey(k);
			users.add(user);
		}
		return users.toArray(new SysUser[users.size()]);
	}

	private static boolean startsWith(byte[] b, byte[] prefix)
	{
		if (b.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++) {
			if (b[i] != prefix[i])
				return false;
		}
		return true;
	}

	static int request(int op, byte[] key, byte[] value, long lifetime, List<byte[]> data) throws IOException
	{
		return registry.request(op, TABLE, key, value, lifetime, data);
	}
}

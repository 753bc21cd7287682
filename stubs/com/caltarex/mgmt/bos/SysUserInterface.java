// Stand-in for the platform's user registry: the platform cannot be had.
package com.caltarex.mgmt.bos;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The kind-specific part of a registered user: it writes itself into the registry record,
 * is rebuilt from it (public no-arg constructor, then {@link #decode}) and runs the user's
 * commands.
 */
public interface SysUserInterface
{
	void decode(DataInputStream in) throws IOException;

	void toByteArray(DataOutputStream out) throws IOException;

	void execute(SysUser user, int command);

	/**
	 * Tells whether the other interface is of the same user, whose record a new store replaces.
	 */
	boolean matches(SysUserInterface other);
}

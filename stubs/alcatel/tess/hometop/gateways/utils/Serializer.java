// Stand-in for the platform's Serializer: the platform cannot be had.
package alcatel.tess.hometop.gateways.utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Persistent store of string lists by key.
 */
public interface Serializer
{
	void init(Config c) throws ConfigException;

	/**
	 * Replaces the strings stored under key by values; an empty list deletes them.
	 */
	void serialize(String key, ArrayList values) throws IOException;

	/**
	 * Appends the strings stored under key to out and returns their count.
	 */
	int deserialize(String key, ArrayList out) throws IOException;

	void close();
}

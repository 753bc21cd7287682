// Stand-in for the platform's Splitter: the platform cannot be had.
package alcatel.tess.hometop.gateways.utils;

import java.util.ArrayList;

/**
 * Splits text at any of a set of delimiter characters. Not thread-safe: callers lock it.
 */
public class Splitter
{
	private final ArrayList<String> parts = new ArrayList<>();

	/**
	 * The pieces of s between delimiters (any char of delims), each trimmed; empty pieces are
	 * kept, so the result has at least one element.
	 */
	public String[] splitrim(String s, String delims)
	{
		parts.clear();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (delims.indexOf(s.charAt(i)) != -1) {
				parts.add(s.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(s.substring(start).trim());
		return parts.toArray(new String[0]);
	}
}

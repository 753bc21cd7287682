// Stand-in for sun.misc.RegexpPool, which JDK 17 lacks.
package alcatel.tess.hometop.gateways.proxylets.clid;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of simple patterns with a value each: exact text, "prefix*", "*suffix", or "*" alone,
 * which matches everything. A string gets the value of the most specific pattern that matches
 * all of it.
 */
public class RegexpPool
{
	private final Map<String, Object> patterns = new LinkedHashMap<>();

	/**
	 * @throws REException when the pattern was already added
	 */
	public void add(String pattern, Object value) throws REException
	{
		if (patterns.containsKey(pattern))
			throw new REException("pattern already defined: " + pattern);
		patterns.put(pattern, value);
	}

	/**
	 * The value of the matching pattern with the longest fixed text (on a tie, exact text, then
	 * the first added), or null when none matches.
	 */
	public Object match(String s)
	{
		Object best = null;
		int bestScore = -1;
		for (Map.Entry<String, Object> e : patterns.entrySet()) {
			String p = e.getKey();
			int score;
			if (p.startsWith("*"))
				score = s.endsWith(p.substring(1)) ? 2 * (p.length() - 1) : -1;
			else if (p.endsWith("*"))
				score = s.startsWith(p.substring(0, p.length() - 1)) ? 2 * (p.length() - 1) : -1;
			else
				score = s.equals(p) ? 2 * p.length() + 1 : -1;
			if (score > bestScore) {
				best = e.getValue();
				bestScore = score;
			}
		}
		return best;
	}
}

// Stand-in for the platform's FastCache client: the platform cannot be had.
package com.caltarex.fc.event;

import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FastCache;

/**
 * Told the outcome of a command run in the background by {@link FastCache#execute(FCCommand, FCCommandListener)}.
 */
public interface FCCommandListener
{
	void commandCompleted(FastCache fc, FCCommand c);

	void commandFailed(FastCache fc, FCCommand c, FCException e);
}

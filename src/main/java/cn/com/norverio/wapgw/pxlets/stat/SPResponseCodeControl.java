/*
 * Holds six request counters for management polling: slot 0 counts all requests and slots 1 to 5
 * are bumped by the numbered increment methods, each update atomic per slot. getCounters copies
 * the slots one at a time, so the snapshot is not atomic across slots.
 */
package cn.com.norverio.wapgw.pxlets.stat;

import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.proxylet.mgmt.Monitorable;

import java.util.concurrent.atomic.AtomicIntegerArray;

public class SPResponseCodeControl implements Monitorable {

	private static final int counters = 6;

	private AtomicIntegerArray reqCodes = new AtomicIntegerArray(counters);

	@Override
	public void commandEvent(CommandEvent command) {
	}

	@Override
	public int[] getCounters() {
		int values[] = new int[counters];
		for (int i = 0; i < counters; i++) {
			values[i] = reqCodes.get(i);
		}

		return values;
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 1;
	}

	public void incrementReqsTotal() {
		// When the total wraps past Integer.MAX_VALUE to a negative value, the total restarts at 1
		// and the other five slots are zeroed.
		if (reqCodes.incrementAndGet(0) < 0) {
			reqCodes.set(0, 1);
			reqCodes.set(1, 0);
			reqCodes.set(2, 0);
			reqCodes.set(3, 0);
			reqCodes.set(4, 0);
			reqCodes.set(5, 0);
		}
	}

	public void incrementCounterOne() {
		reqCodes.incrementAndGet(1);
	}

	public void incrementCounterTwo() {
		reqCodes.incrementAndGet(2);
	}

	public void incrementCounterThree() {
		reqCodes.incrementAndGet(3);
	}

	public void incrementCounterFour() {
		reqCodes.incrementAndGet(4);
	}

	public void incrementCounterFive() {
		reqCodes.incrementAndGet(5);
	}

	public void resetCounter(int num) {
		// num counts from 0 for counter one, so 0 to 4 clear slots 1 to 5; the total in slot 0
		// cannot be cleared and other values are ignored.
		if (num < 0 || num > counters - 2)
			return;
		reqCodes.set(num + 1, 0);
	}

}

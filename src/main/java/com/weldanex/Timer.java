/*
 * Stopwatch on wall-clock milliseconds: elipsed counts from start(), and gap counts from the
 * previous gap or start, then moves that mark to now.
 */
package com.weldanex;

public class Timer {
	private long start;
	private long last;

	public Timer() {
		start();
	}

	public long elipsed() {
		return System.currentTimeMillis() - this.start;
	}

	public long gap() {
		long cur = System.currentTimeMillis();
		long gap = cur - this.last;
		this.last = cur;
		return gap;
	}

	public void start() {
		this.start = System.currentTimeMillis();
		this.last = this.start;
	}
}

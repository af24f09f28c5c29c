/*
 * Counts up from 1 in a static atomic counter, so concurrent callers get distinct values.
 */
package com.lorrerel.rashed_almajid2;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each one is new within the process. */
public class IdGenerator {
	private static final AtomicInteger last=new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}

/*
 * A counter shared by the whole process; atomic increments return 1, 2, 3 and so on, with no
 * repeats across threads.
 */
package com.miritix.drtumi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct PendingIntent request codes.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int nextId()
	{
		return lastId.incrementAndGet();
	}
}

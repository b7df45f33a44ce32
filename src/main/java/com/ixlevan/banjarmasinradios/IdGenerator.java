/*
 * Hands out increasing ints from one shared atomic counter: 1000, then 1001 and so on, even across
 * threads.
 */
package com.ixlevan.banjarmasinradios;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator
{
	private static final AtomicInteger nextId = new AtomicInteger(1000);

	private IdGenerator()
	{
	}

	/**
	 * A fresh request code per call, so PendingIntents never replace each other.
	 */
	public static int next()
	{
		return nextId.getAndIncrement();
	}
}

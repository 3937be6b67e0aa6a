/*
 * Wraps a single-permit semaphore in one process-wide instance. acquire blocks until the permit is
 * free and can be interrupted.
 */
package com.galratix.android.concurrent;

import java.util.concurrent.Semaphore;

/**
 * OpenSocial APIの呼び出しを一つずつにする、プロセスで一つのミューテックス。
 * 取得したスレッドとは別のスレッド（通信の完了通知）から解放できる。
 */
public final class DmmApiMutex {

	private static final DmmApiMutex INSTANCE = new DmmApiMutex();

	private final Semaphore semaphore = new Semaphore(1);

	private DmmApiMutex() {
	}

	public static DmmApiMutex getInstance() {
		return INSTANCE;
	}

	public void acquire() throws InterruptedException {
		semaphore.acquire();
	}

	/**
	 * 取得されていなければ何もしない。
	 */
	public synchronized void release() {
		// Releasing only when no permit is available keeps the count at most one. The synchronized
		// keyword stops two concurrent releases from both passing the check.
		if (semaphore.availablePermits() == 0) {
			semaphore.release();
		}
	}
}

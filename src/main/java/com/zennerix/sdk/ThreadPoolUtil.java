/*
 * A shared static pool for background Runnables, reached only through execute.
 */
package com.zennerix.sdk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtil {

	private ThreadPoolUtil(){}

	private static int CORE_POOL_SIZE = 8;
	private static int MAX_POOL_SIZE = 64;
	private static int KEEP_ALIVE_TIME = 10;

	private static BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<Runnable>(MAX_POOL_SIZE);

	/**
	 * Up to 8 threads run before tasks queue; extra threads up to 64 start only when the 64-slot
	 * queue is full. Past that, the oldest queued task is dropped without notice, and idle extra
	 * threads stop after 10 seconds.
	 */
	private static ThreadPoolExecutor threadpool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
			KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue, Executors.defaultThreadFactory(),
			new ThreadPoolExecutor.DiscardOldestPolicy());

	public static void  execute(Runnable runnable ){
		threadpool.execute(runnable);
	}

}

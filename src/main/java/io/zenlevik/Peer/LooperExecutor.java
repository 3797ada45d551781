/*
 * Executor that runs submitted tasks through an Android Handler, either on a looper owned by this
 * thread or, when runOnMainThread is set, on the main looper. requestStart() must come first,
 * because execute() and executePeriodic() silently drop work while the executor is not running.
 */
package io.zenlevik.Peer;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * LooperExecutor
 */
public final class LooperExecutor extends Thread implements Executor {

	private static final String TAG = "ZenleVikAndroid_" + LooperExecutor.class.getSimpleName();

	private boolean			running	= false;
	private final Object	looperStartingLockObj	= new Object();
	private Handler			handler	= null;
	/**
	 * Stays -1 in main-thread mode, so checkRunningOnLooperThread() is false there and execute()
	 * always posts.
	 */
	private long			executorThreadId = -1;
	private final List<Runnable> runnables = new LinkedList<Runnable>();
	private final boolean	runOnMainThread;

	/**
	 * コンストラクタ
	 */
	public LooperExecutor() {
		this(false);
	}

	/**
	 * コンストラクタ
	 *
	 * @param runOnMainThread runOnMainThread
	 */
	public LooperExecutor(boolean runOnMainThread) {
		this.runOnMainThread = runOnMainThread;
	}

	/**
	 * 定期ランナブルキャンセル
	 */
	public synchronized void cancelPeriodicTasks() {
		if (!running) {
			return;
		}

		for (Runnable runnable: runnables) {
			handler.removeCallbacks(runnable);
		}
		runnables.clear();
	}

	/**
	 * 同一スレッドチェック
	 */
	public boolean checkRunningOnLooperThread() {
		return (Thread.currentThread().getId() == executorThreadId);
	}

	@Override
	public synchronized void execute(final Runnable runnable) {
		if (!running) {
			return;
		}

		if (checkRunningOnLooperThread()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	public synchronized void executePeriodic(final Runnable runnable,
			final long delay, final long period) {
		if (!running) {
			return;
		}

		// Re-posts itself period ms after each run; delay 0 and period 1000 run at about 0, 1000
		// and 2000 ms plus run time, until running is cleared or the task is cancelled.
		Runnable repeat = new Runnable() {
			public void run() {
				if (!running) {
					return;
				}
				runnable.run();
				handler.postDelayed(this, period);
			}
		};
		runnables.add(repeat);
		handler.postDelayed(repeat, delay);
	}

	public synchronized void requestStart() {
		if (running) {
			return;
		}
		running = true;
		handler = null;
		// Thread.start() throws IllegalThreadStateException on a second call, so an instance can
		// be started only once.
		start();
		// Wait for Hander allocation.
		synchronized (looperStartingLockObj) {
			// Waits until run() has created the handler; an interrupt clears running, but the wait
			// continues until the handler exists.
			while (handler == null) {
				try {
					looperStartingLockObj.wait();
				} catch (InterruptedException e) {
					// Setting |running| to false will abort execute().
					running = false;
				}
			}
		}
	}

	public synchronized void requestStop() {
		if (!running) {
			return;
		}
		running = false;
		handler.post(new Runnable() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			@SuppressWarnings("deprecation")
			public void run() {
				// The main looper is never quit; quitSafely, available from API 18, lets messages
				// already due run first, while quit drops all pending ones.
				if (runOnMainThread) {
					return;
				}
				Looper looper = Looper.myLooper();
				if (looper == null) {
					return;
				}
				if (Build.VERSION_CODES.JELLY_BEAN_MR2 > Build.VERSION.SDK_INT) {
					looper.quit();
				} else {
					looper.quitSafely();
				}
			}
		});
	}

	@Override
	public void run() {
		if (!runOnMainThread) {
			Looper.prepare();
			executorThreadId = Thread.currentThread().getId();
		}
		synchronized (looperStartingLockObj) {
			// Created under the lock and followed by notify(), so the thread waiting in
			// requestStart() wakes once the handler is set.
			handler = new Handler(runOnMainThread ? Looper.getMainLooper() : Looper.myLooper());
			looperStartingLockObj.notify();
		}
		if (!runOnMainThread) {
			Looper.loop();
		}
	}
}

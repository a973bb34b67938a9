/*
 * Runs a unit of work once on a background executor and delivers its progress and final result to
 * a Handler's looper, which is the main looper by default. executeOnExecutor moves the task from
 * PENDING to RUNNING, calls onPreExecute on the calling thread, then hands a FutureTask wrapping a
 * WorkerRunnable to the executor. The worker calls doInBackground and posts the result as a
 * message, which InternalHandler turns into onPostExecute or onCancelled before marking the task
 * FINISHED. mCancelled and mTaskInvoked are shared by the worker thread, the future's done() and
 * the handler; they decide which callback runs and keep a result from being posted twice.
 */
package com.netease.ntunisdk.core.model;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncTask<Params, Progress, Result> {
	public enum Status {
		PENDING,
		RUNNING,
		FINISHED
	}

	/**
	 * SERIAL_EXECUTOR is the initial default, so plain execute() calls run one at a time in
	 * submission order, each on a thread of THREAD_POOL_EXECUTOR.
	 */
	public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
	public static final Executor THREAD_POOL_EXECUTOR;

	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * CPU_COUNT - 1 is clamped to 2..4; for example, 8 CPUs give min(7, 4) = 4, and 2 CPUs give
	 * max(2, 1) = 2.
	 */
	private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
	/**
	 * For 8 CPUs this is 17; threads beyond the core size are only created once the 32-slot queue
	 * below is full.
	 */
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public final Thread newThread(Runnable runnable) {
			return new Thread(runnable, "AsyncTask #" + this.threadNumber.getAndIncrement());
		}
	};
	/**
	 * With all MAXIMUM_POOL_SIZE threads busy and 32 tasks waiting, the executor's default policy
	 * rejects further submissions with RejectedExecutionException.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>(32);

	static {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 30L, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
		// Even core threads exit after 30 seconds idle, so the pool can shrink to zero threads.
		executor.allowCoreThreadTimeOut(true);
		THREAD_POOL_EXECUTOR = executor;
	}

	private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;
	private static InternalHandler sHandler;

	public static void setDefaultExecutor(Executor executor) {
		sDefaultExecutor = executor;
	}

	/**
	 * Runs a bare Runnable on the current default executor, with no callbacks, status or result.
	 */
	public static void execute(Runnable runnable) {
		sDefaultExecutor.execute(runnable);
	}

	private final AtomicBoolean mCancelled = new AtomicBoolean();
	private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
	private final FutureTask<Result> mFuture;
	private final Handler mHandler;
	private final WorkerRunnable<Params, Result> mWorker;
	private volatile Status mStatus = Status.PENDING;

	public AsyncTask() {
		this((Looper)null);
	}

	public AsyncTask(@Nullable Handler handler) {
		this(handler != null ? handler.getLooper() : null);
	}

	/**
	 * Lazily creates one main-looper handler shared by all tasks; the class lock keeps two threads
	 * from each creating one.
	 */
	private static Handler getMainHandler() {
		synchronized( AsyncTask.class) {
			if(sHandler == null) {
				sHandler = new InternalHandler(Looper.getMainLooper());
			}

			return sHandler;
		}
	}

	public AsyncTask(@Nullable Looper looper) {
		// A null looper and the main looper both use the shared InternalHandler. Any other looper
		// gets an InternalHandler bound to that looper.
		this.mHandler = looper != null && looper != Looper.getMainLooper() ? new InternalHandler(looper) : getMainHandler();
		this.mWorker = new WorkerRunnable<Params, Result>() {
			@Override
			public final Result call() {
				// Marks that the worker started, so the future's done() will not post a second
				// result.
				AsyncTask.this.mTaskInvoked.set(true);
				Result result = null;

				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					result = AsyncTask.this.doInBackground(this.params);
					Binder.flushPendingCommands();
				} catch (Throwable t) {
					// A throwing doInBackground counts as cancelled, so the handler calls
					// onCancelled with a null result instead of onPostExecute.
					AsyncTask.this.mCancelled.set(true);
					throw t;
				} finally {
					// Runs on success and on failure, so a started worker always posts one result
					// message, which is null if doInBackground threw.
					AsyncTask.this.postResult(result);
				}

				return result;
			}
		};
		this.mFuture = new FutureTask<Result>(this.mWorker) {
			// Runs when the future completes, is cancelled or the worker throws; it only posts for
			// tasks whose worker never ran, such as those cancelled before starting.
			@Override
			protected final void done() {
				try {
					Result result = this.get();
					if(!AsyncTask.this.mTaskInvoked.get()) {
						AsyncTask.this.postResult(result);
					}
				} catch (InterruptedException e) {
					Log.w("AsyncTask", e);
				} catch (ExecutionException e) {
					// A failure inside doInBackground surfaces here, on the executor thread, as an
					// unchecked exception carrying the original cause.
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				} catch (CancellationException e) {
					if(!AsyncTask.this.mTaskInvoked.get()) {
						// The task was cancelled before the worker ran, so null is posted and
						// onCancelled(null) still reaches the handler thread.
						AsyncTask.this.postResult(null);
					}
				}

			}
		};
	}

	/**
	 * Wraps the result in a one-element array and sends it as message 1 to this task's handler; it
	 * returns the same result.
	 */
	private Result postResult(Result result) {
		Handler handler = this.mHandler;
		AsyncTask.AsyncTaskMessage taskMessage = new AsyncTask.AsyncTaskMessage(this, new Object[]{result});
		Message message = handler.obtainMessage(1, taskMessage);
		message.sendToTarget();
		return result;
	}

	public final AsyncTask.Status getStatus() {
		return this.mStatus;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled(Result result) {
		this.onCancelled();
	}

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return this.mCancelled.get();
	}

	/**
	 * The flag is set before the future is cancelled. Even if doInBackground already returned, a
	 * result message not yet handled then goes to onCancelled.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		this.mCancelled.set(true);
		return this.mFuture.cancel(mayInterruptIfRunning);
	}

	/**
	 * Blocks until the future completes, throwing CancellationException if the task was cancelled
	 * and ExecutionException wrapping any doInBackground failure.
	 */
	public final Result get() throws InterruptedException, ExecutionException {
		return this.mFuture.get();
	}

	public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return this.mFuture.get(timeout, unit);
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		return this.executeOnExecutor(sDefaultExecutor, params);
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
		// Only a PENDING task may start, so each task object runs at most once.
		if(this.mStatus != AsyncTask.Status.PENDING) {
			switch(this.mStatus) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task: the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
			}
		}

		this.mStatus = AsyncTask.Status.RUNNING;
		// onPreExecute runs synchronously on the caller's thread, before anything reaches the
		// executor.
		this.onPreExecute();
		// Params must be stored before the future is submitted, because the worker reads them on
		// the executor thread.
		this.mWorker.params = params;
		executor.execute(this.mFuture);
		return this;
	}

	/**
	 * Progress is dropped once the task is cancelled; otherwise the values go out as message 2 and
	 * reach onProgressUpdate on the handler's looper.
	 */
	protected final void publishProgress(Progress... values) {
		if(!this.isCancelled()) {
			Handler handler = this.mHandler;
			AsyncTask.AsyncTaskMessage taskMessage = new AsyncTask.AsyncTaskMessage(this, values);
			Message message = handler.obtainMessage(2, taskMessage);
			message.sendToTarget();
		}
	}

	static final class InternalHandler extends Handler {
		public InternalHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the looper's thread, so task callbacks execute there rather than on the worker
		 * thread.
		 */
		@Override
		public final void handleMessage(Message message) {
			AsyncTask.AsyncTaskMessage taskMessage = (AsyncTask.AsyncTaskMessage)message.obj;
			// 1: result posted, 2: progress update
			switch(message.what) {
			case 1:
				AsyncTask task = taskMessage.task;
				Object result = taskMessage.data[0];
				// The flag is checked at delivery time, so a cancel() made after doInBackground
				// returned still selects onCancelled.
				if(task.isCancelled()) {
					task.onCancelled(result);
				} else {
					task.onPostExecute(result);
				}

				// Set after the callback, so getStatus() reports RUNNING while onPostExecute or
				// onCancelled runs.
				task.mStatus = AsyncTask.Status.FINISHED;
				break;
			case 2:
				taskMessage.task.onProgressUpdate(taskMessage.data);
			}

		}
	}

	/**
	 * Lets only one submitted runnable be active at a time; each wrapper schedules the next one
	 * when it ends, even if it throws.
	 */
	static final class SerialExecutor implements Executor {
		final ArrayDeque<Runnable> mTasks;
		Runnable mActive;

		private SerialExecutor() {
			this.mTasks = new ArrayDeque<>();
		}

		protected final synchronized void scheduleNext() {
			// mActive becomes null when the queue is empty, which lets the next execute() restart
			// the chain.
			if((this.mActive = this.mTasks.poll()) != null) {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(this.mActive);
			}

		}

		@Override
		public final synchronized void execute(Runnable runnable) {
			this.mTasks.offer(new Runnable() {
				@Override
				public final void run() {
					try {
						runnable.run();
					} finally {
						SerialExecutor.this.scheduleNext();
					}

				}
			});
			// Only starts the chain when idle; otherwise the running wrapper's finally block picks
			// this task up.
			if(this.mActive == null) {
				this.scheduleNext();
			}

		}
	}

	abstract static class WorkerRunnable<Params, Result> implements Callable<Result> {
		Params[] params;

		private WorkerRunnable() {
		}
	}

	/**
	 * For results, data holds one element; for progress, it holds the published values.
	 */
	static final class AsyncTaskMessage<Data> {
		final AsyncTask task;
		final Data[] data;

		AsyncTaskMessage(AsyncTask task, Data... data) {
			this.task = task;
			this.data = data;
		}
	}
}

/*
 * Keeps one thread pool per queue name, created lazily by getInstance and cached in a static map;
 * an invalid name falls back to the common queue. Each instance owns a bounded
 * LinkedBlockingQueue. The queue's capacity and the pool's core and max sizes depend on whether
 * the name is the pay queue, the log queue or another queue. execute hands a task to the pool;
 * when the queue is full and all max threads are busy, CallerRunsPolicy runs the task on the
 * submitting thread. The task queue is created once in the constructor and reused by every pool
 * that restart builds, so shutdown and restart replace only the executor.
 */
package com.netease.ntunisdk.evonet;

import androidx.annotation.NonNull;

import com.netease.ntunisdk.evonet.base.Logger;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络任务提交接口管理器
 * 
 * 功能：
 * 1. 根据队列名获取或创建 ExecutorService（线程池）
 * 2. 支持不同队列类型的不同线程池配置
 * 3. 线程池实例缓存管理（使用 ConcurrentHashMap 支持多线程并发访问）
 * 4. 线程安全的单例模式
 * 
 * 线程安全说明：
 * - INSTANCES 使用 ConcurrentHashMap，支持高并发读写
 * - 使用双重检查锁定模式确保单例正确性
 * 
 */
public class CommonNetTask {

    private static final String TAG = "UniSDK_NetTask";

    /**
     * Holds one instance per queue name; no code here removes an entry, so instances live as long
     * as the class.
     */
    private static final Map<String, CommonNetTask> INSTANCES = new ConcurrentHashMap<>(3);
    /**
     * Guards creation, so two threads racing for the same name build only one instance.
     */
    private static final Object LOCK = new Object();

    private final String queueName;
    /**
     * Volatile because restart replaces it while execute and isAvailable read it without a lock.
     */
    private volatile ExecutorService executorService;
    /**
     * Shared with every executor this instance builds; its capacity bounds waiting tasks, not
     * running ones.
     */
    private final LinkedBlockingQueue<Runnable> taskQueue;

    /**
     * Serializes shutdown and shutdownGracefully; restart builds its new pool outside this lock.
     */
    private final Object lock = new Object();

    private CommonNetTask(String queueName) {
        this.queueName = queueName;
        int capacity = getQueueCapacity(queueName);
        // Must be assigned before buildExecutorService, which passes taskQueue to
        // ThreadPoolExecutor; a null queue there throws NullPointerException.
        this.taskQueue = new LinkedBlockingQueue<>(capacity);

        this.executorService = buildExecutorService(queueName);
    }

    public static CommonNetTask getInstance(String queueName) {
        // Invalid names are logged and mapped to HTTPQUEUE_COMMON, so an unknown name gets the
        // same instance as getInstance().
        if (!CommonNetQueue.isValidQueueName(queueName)) {
            Logger.i("Invalid queue name: " + queueName +
                    ". Must be one of: PAY, UniSDK, LOG");
            queueName = CommonNetQueue.HTTPQUEUE_COMMON;
            Logger.i("Use default queue: " + queueName);
        }
        // The fast path reads without locking; the second get under LOCK catches an instance made
        // by another thread in between.
        CommonNetTask instance = INSTANCES.get(queueName);
        if (instance == null) {
            synchronized (LOCK) {
                instance = INSTANCES.get(queueName);
                if (instance == null) {
                    instance = new CommonNetTask(queueName);
                    INSTANCES.put(queueName, instance);
                }
            }
        }
        return instance;
    }

    /**
     * 获取默认实例（UniSDK 队列）
     * @return CommonNetTask 实例
     */
    public static CommonNetTask getInstance() {
        return getInstance(CommonNetQueue.HTTPQUEUE_COMMON);
    }

    /**
     * 根据队列名获取队列容量
     * 
     * @param queueName 队列名称（PAY/UniSDK/LOG）
     * @return 队列容量
     * 
     * 容量说明：
     * - PAY: 128
     * - UniSDK 及其他: 256
     * - LOG: 512
     */
    private static int getQueueCapacity(String queueName) {
        if (CommonNetQueue.HTTPQUEUE_PAY.equals(queueName)) {
            return 128;
        } else if (CommonNetQueue.HTTPQUEUE_LOG.equals(queueName)) {
            return 512;
        } else {
            return 256;
        }
    }

    private ExecutorService buildExecutorService(String queueName) {
        int corePoolSize;
        int maximumPoolSize;

        // With a bounded queue, ThreadPoolExecutor adds threads beyond core only once the queue is
        // full. The log queue, for example, runs one thread until 512 tasks wait, then grows to 2,
        // then makes the caller run tasks.
        if (CommonNetQueue.HTTPQUEUE_PAY.equals(queueName)) {
            corePoolSize = 2;
            maximumPoolSize = 4;
        } else if (CommonNetQueue.HTTPQUEUE_LOG.equals(queueName)) {
            corePoolSize = 1;
            maximumPoolSize = 2;
        } else {
            corePoolSize = 3;
            maximumPoolSize = 5;
        }

        // Threads above the core size are reclaimed after 60 s idle; core threads stay because
        // core timeout is not enabled.
        long keepAliveTime = 60L;
        TimeUnit unit = TimeUnit.SECONDS;

        return new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                unit,
                taskQueue,
                new NetTaskThreadFactory(queueName),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
    }

    /**
     * 提交异步任务
     * 
     * @param task 要执行的任务（Runnable）
     * @return 是否提交成功
     * 
     * 说明：
     * - 任务会被提交到对应的线程池异步执行
     * - 如果队列已满，任务由调用线程直接执行
     * - 如果 ExecutorService 不可用，任务会被拒绝并记录错误日志
     */
    public boolean execute(@NonNull Runnable task) {
        // Checked despite @NonNull, since Java callers can still pass null.
        if (task == null) {
            Logger.w(TAG, "task is null");
            return false;
        }
        if (!isAvailable()) {
            Logger.e(TAG, "ExecutorService is not available for " + queueName);
            return false;
        }
        try {
            // When the pool is saturated, CallerRunsPolicy runs the task here, so this call can
            // block for the whole task. After a shutdown, the same policy silently discards the
            // task.
            executorService.execute(task);
            Logger.d(TAG, String.format(Locale.ROOT,
                    "Task submitted to %s, queue_size=%d",
                    queueName, taskQueue.size()));

            return true;
        } catch (Exception e) {
            Logger.e(TAG, "Execute task failed for " + queueName +
                    ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Checks the raw name with no fallback, so an invalid name returns false even though
     * getInstance would serve it from the common queue.
     */
    public static boolean hasInstance(String queueName) {
        return INSTANCES.containsKey(queueName);
    }

    public boolean isAvailable() {
        return executorService != null &&
                !executorService.isShutdown() &&
                !executorService.isTerminated();
    }

    /**
     * 获取线程池队列中等待的任务数
     * 
     * @return 等待的任务数
     */
    public int getQueueSize() {
        return taskQueue != null ? taskQueue.size() : 0;
    }

    /**
     * 检查线程池队列是否为空
     * 
     * 注意：这检查的是线程池的内部队列，不是 CommonNetQueue 的队列项队列
     * 
     * @return true 表示线程池队列为空，false 表示有任务等待执行
     */
    public boolean isQueueEmpty() {
        return taskQueue == null || taskQueue.isEmpty();
    }

    /**
     * 获取线程池队列的迭代器（用于调试和监控）
     * 
     * 注意：这返回的是线程池的内部队列迭代器，不是 CommonNetQueue 的队列项队列
     * 
     * @return 队列迭代器，如果队列不存在则返回 null
     */
    public synchronized Iterator<Runnable> getQueueIterator() {
        // The iterator is weakly consistent, and synchronizing on this instance does not stop pool
        // threads from taking tasks while it is walked.
        return taskQueue != null ? taskQueue.iterator() : null;
    }

    /**
     * 清空线程池队列中的所有待执行任务
     * 
     * 警告：此操作会丢弃线程池队列中等待执行的任务
     * 注意：这不会影响正在执行的任务，也不会影响 CommonNetQueue 的队列项队列
     */
    public void clearQueue() {
        if (taskQueue != null) {
            int size = taskQueue.size();
            // Cleared runnables never run, and nothing tells their submitters.
            taskQueue.clear();
            Logger.i(TAG, String.format("Cleared %d tasks from %s", size, queueName));
        }
    }

    /**
     * 获取线程池队列的剩余容量
     * 
     * @return 剩余容量
     */
    public int getRemainingCapacity() {
        return taskQueue.remainingCapacity();
    }

    /**
     * 检查线程池是否已关闭
     * 
     * @return true 表示已关闭，false 表示仍在运行
     */
    public boolean isShutdown() {
        return executorService != null && executorService.isShutdown();
    }

    /**
     * 关闭线程池（立即关闭，不等待任务完成）
     * 
     * 此方法主要用于主动关闭场景
     */
    public void shutdown() {
        synchronized (lock) {
            if (executorService != null) {
                try {
                    // shutdownNow interrupts running workers and drains taskQueue; the drained
                    // tasks are returned but dropped here.
                    executorService.shutdownNow();
                    Logger.i(TAG, String.format("ExecutorService shutdown for %s", queueName));
                } catch (Exception e) {
                    Logger.e(TAG, "Shutdown ExecutorService failed for " +
                            queueName + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * 优雅关闭线程池（等待任务完成）
     * 
     * @param timeoutMs 等待超时时间（毫秒）
     * @return 是否在超时前全部完成
     */
    public boolean shutdownGracefully(long timeoutMs) {
        synchronized (lock) {
            if (executorService != null) {
                try {
                    // Stops new tasks, waits up to timeoutMs, then forces shutdownNow on timeout.
                    // The result is false in that case even though the pool was stopped.
                    executorService.shutdown();
                    boolean terminated = executorService.awaitTermination(
                            timeoutMs, TimeUnit.MILLISECONDS);
                    if (!terminated) {
                        Logger.w(TAG, "Timeout waiting for tasks to complete, " +
                                "force shutdown " + queueName);
                        executorService.shutdownNow();
                    }
                    Logger.i(TAG, String.format("ExecutorService gracefully shutdown for %s",
                            queueName));
                    return terminated;
                } catch (InterruptedException e) {
                    Logger.e(TAG, "Shutdown interrupted for " +
                            queueName + ": " + e.getMessage());
                    executorService.shutdownNow();
                    // Restores the interrupt flag that awaitTermination cleared, so callers up the
                    // stack still see the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        // Reached only when there is no executor, which counts as already terminated.
        return true;
    }

    /**
     * 重启线程池（用于恢复）
     */
    public void restart() {
        // shutdownNow empties the shared taskQueue first, so the new pool starts with no pending
        // tasks and those tasks are lost.
        shutdown();
        this.executorService = buildExecutorService(queueName);
        Logger.i(TAG, String.format("ExecutorService restarted for %s", queueName));
    }

    /**
     * 获取线程池状态信息（用于调试和监控）
     * 
     * @return 状态字符串
     */
    public String getStatus() {
        // tpe.getQueue() is the same taskQueue, so "queued" matches getQueueSize.
        if (executorService instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) executorService;
            return String.format(Locale.ROOT,
                    "NetTask[%s]: active=%d, queued=%d, completed=%d, total=%d",
                    queueName,
                    tpe.getActiveCount(),
                    tpe.getQueue().size(),
                    tpe.getCompletedTaskCount(),
                    tpe.getTaskCount());
        }
        // Reached only when executorService is null, since buildExecutorService always returns a
        // ThreadPoolExecutor.
        return String.format("NetTask[%s]: unavailable", queueName);
    }

    @Override
    public String toString() {
        return "CommonNetTask{" +
                "queueName='" + queueName + '\'' +
                ", queueSize=" + getQueueSize() +
                ", remainingCapacity=" + getRemainingCapacity() +
                ", isShutdown=" + isShutdown() +
                '}';
    }

    /**
     * 网络任务专用线程工厂
     */
    private static class NetTaskThreadFactory implements ThreadFactory {
        /**
         * Numbering starts at 1 per factory, and restart builds a new factory, so thread names
         * such as "NetTask-<queue>-1" repeat after a restart.
         */
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        NetTaskThreadFactory(String queueName) {
            this.namePrefix = "NetTask-" + queueName + "-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, namePrefix + threadNumber.getAndIncrement());
            
            // 设置为非守护线程
            thread.setDaemon(false);
            
            // 设置优先级
            thread.setPriority(Thread.NORM_PRIORITY);
            
            return thread;
        }
    }

    private static class NetThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        NetThreadFactory(String queueName) {
            this.namePrefix = "UniSDK-NetTask-" + queueName + "-";
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            // Threads are named "UniSDK-NetTask-<queue>-N", and the daemon flag and priority
            // inherited from the creating thread are reset only when they differ from the
            // defaults.
            Thread thread = new Thread(r, namePrefix + threadNumber.getAndIncrement());
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }
    }
}

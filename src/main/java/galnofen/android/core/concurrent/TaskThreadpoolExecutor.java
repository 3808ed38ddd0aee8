package galnofen.android.core.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool of Galnofen's background tasks: up to <code>maximumPoolSize</code> tasks run at once,
 * the others wait their turn.
 */
public class TaskThreadpoolExecutor extends ThreadPoolExecutor {

	public TaskThreadpoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
		super(maximumPoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
		allowCoreThreadTimeOut(true);
	}
}

// Stand-in for the platform's scheduler library.
package com.sshtools.gardensched;

import java.util.concurrent.Callable;

/**
 * The context of the task that runs on this thread.
 */
public class TaskContext {

	private static final ThreadLocal<TaskContext> CURRENT = new ThreadLocal<>();

	private final TaskProgress progress = new TaskProgress();

	public static TaskContext get() {
		return CURRENT.get();
	}

	/**
	 * Runs the task under a new context and gives what it reported.
	 */
	public static TaskProgress run(Callable<?> task) throws Exception {
		var context = new TaskContext();
		CURRENT.set(context);
		try {
			task.call();
			return context.progress;
		} finally {
			CURRENT.remove();
		}
	}

	public TaskProgress progress() {
		return progress;
	}
}

package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * To be used in concurrent tasks: spawn a [Iterable.parallelStream], [AutoCloseable.use] it, call #startTask for each slot,
 * and push updates into #accept().
 */
interface ParallelProgressConsumer : Progress.Consumer, AutoCloseable {
	/**
	 * Signal that a task has started. You get progress of it.
	 *
	 * No need to close the consumer.
	 */
	fun startTask(index: Int, title: String): Progress.Consumer
	/**
	 * Stop all UI activities. Call this if you're showing info to user.
	 */
	fun suppressConsoleIO() {
		// No-op by default
	}
	/**
	 * Return back to UI activities. Reverses the effect of [suppressConsoleIO].
	 */
	fun unsuppressConsoleIO() {
		// No-op by default
	}
}

/*
 * A parallel tracker that does nothing on accept or close, and hands out the report-discarding
 * IgnoreProgress for every task.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

object IgnoreTaskProgressTracker : ParallelProgressConsumer, AutoCloseable {
	override fun accept(progress: Progress) {
		// Do nothing
	}

	override fun close() {
		// Nothing
	}

	override fun startTask(index: Int, title: String): Progress.Consumer = IgnoreProgress
}

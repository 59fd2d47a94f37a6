/*
 * Sends the progress of every task, and general progress, into one ProgressPrinter through a
 * ProgressPacer. Each task's reports have their message prefixed with the task number and title.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

class PlainParallelTaskTracker : ParallelProgressConsumer {
	private val sink = ProgressPacer(ProgressPrinter(), 2.0f)
	override fun startTask(index: Int, title: String): Progress.Consumer =
		Decorator(sink, index, title)

	override fun close() {
		sink.close()
	}

	override fun accept(progress: Progress) {
		sink.accept(progress)
	}

	private class Decorator(
		val delegate: Progress.Consumer,
		val index: Int,
		val title: String,
	) : Progress.Consumer {
		override fun accept(progress: Progress) {
			// E.g. task 2 titled Build with the message copying becomes "2. Build: copying".
			var message = "$index. $title"
			if (progress.message != null) {
				message += ": ${progress.message}"
			}

			delegate.accept(progress.immutableReport().withMessage(message))
		}
	}

}

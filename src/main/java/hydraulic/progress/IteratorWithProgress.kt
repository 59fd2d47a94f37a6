/*
 * Wraps an iterator so that the callback gets the base report when built, a report with the
 * running count after each next, and at most one completion report. The sentCompletion flag is
 * shared by hasNext, next and close, so whichever of them first reaches the end sends completion
 * and the others skip it.
 */
package hydraulic.progress

import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress

/**
 * Iterator that tracks count of invocations to next() by invoking callback specified in ctor, same
 * as [Progress.Consumer].
 */
internal class IteratorWithProgress<T>(
	private val tracked: Iterator<T>,
	callback: Progress.Consumer?,
	baseReport: Progress,
) : CloseableIterator<T> {

	private var count = 0L
	private val cb: Progress.Consumer
	private val baseReport: ImmutableProgress = baseReport.immutableReport()
	private var sentCompletion = false

	init {
		cb = ProgressConsumerInvoker.wrap(callback ?: IgnoreProgress)
		cb.accept(baseReport)
	}

	override fun hasNext(): Boolean {
		val result = tracked.hasNext()
		if (!result && !sentCompletion) {
			sentCompletion = true
			cb.accept(baseReport.withCompleted(baseReport.expectedTotal))
		}
		return result
	}

	override fun next(): T {
		val next = tracked.next()

		// Indeterminate reports carry no count, so next sends no per-item reports for them.
		if (!baseReport.indeterminate) {
			count += 1
			val report = baseReport.withCompleted(count)

			if (!report.complete) {
				cb.accept(report)
			} else {
				if (!sentCompletion) {
					sentCompletion = true
					cb.accept(report)
				}
			}
		}

		return next
	}

	override fun close() {
		// Only an AutoCloseable underlying iterator is closed.
		if (tracked is AutoCloseable) {
			tracked.close()
		}

		if (!sentCompletion) {
			cb.accept(baseReport.withCompleted(baseReport.expectedTotal))
			sentCompletion = true
		}
	}
}

package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Passes a report on to [delegate] only when [seconds] have passed since the last one it passed on,
 * or when the report is complete; the others are dropped. Safe to call from several threads.
 */
internal class ProgressPacer(
	private val delegate: Progress.Consumer,
	seconds: Float,
) : Progress.Consumer, AutoCloseable {
	private val intervalNanos = (seconds * 1_000_000_000L).toLong()
	private var lastPassedAt: Long? = null

	@Synchronized
	override fun accept(progress: Progress) {
		val now = System.nanoTime()
		val last = lastPassedAt
		if (progress.complete || last == null || now - last >= intervalNanos) {
			lastPassedAt = now
			delegate.accept(progress)
		}
	}

	override fun close() {
		(delegate as? AutoCloseable)?.close()
	}
}

package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Averages the speed of the reports that it is given: units completed per second, from the first
 * report to the last.
 */
internal class ProgressStatsAccumulator : Progress.Consumer {
	private var firstCompleted = 0L
	private var firstAt = 0L
	private var lastCompleted = 0L
	private var lastAt = 0L
	private var seen = false

	override fun accept(progress: Progress) {
		val now = System.nanoTime()
		if (!seen) {
			seen = true
			firstCompleted = progress.completed
			firstAt = now
		}
		lastCompleted = progress.completed
		lastAt = now
	}

	/**
	 * Units completed per second; zero until time has passed between two reports.
	 */
	val averageProgress: Double
		get() {
			val nanos = lastAt - firstAt
			if (nanos <= 0) return 0.0
			return (lastCompleted - firstCompleted) * 1_000_000_000.0 / nanos
		}
}

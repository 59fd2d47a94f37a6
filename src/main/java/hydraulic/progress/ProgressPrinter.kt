package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Prints each report as one line on standard output, for logs and terminals that can't animate.
 */
internal class ProgressPrinter : Progress.Consumer {
	override fun accept(progress: Progress) {
		var line = progress.message ?: "Working"
		if (!progress.indeterminate) {
			val percent = if (progress.expectedTotal > 0) progress.completed * 100 / progress.expectedTotal else 100
			line += " $percent% (${amount(progress, progress.completed)} of ${amount(progress, progress.expectedTotal)})"
		}
		println(line)
	}

	private fun amount(progress: Progress, value: Long): String =
		if (progress.units == Progress.Units.BYTES) Megabytes(value).toString() else value.toString()
}

/*
 * Shows progress reports as one animated terminal bar. The bar is rebuilt when its layout or
 * message changes, and cleared on completion or close. lastSeenReport holds the previous report so
 * that each accept can decide whether the current bar still fits.
 */
package hydraulic.progress

import com.github.ajalt.mordant.animation.ProgressAnimation
import com.github.ajalt.mordant.animation.progressAnimation
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.Spinner
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress

class LegacyTerminalProgressTracker(
	private val mordantTerminal: Terminal,
) : Progress.Consumer, AutoCloseable {
	private var bar: ProgressAnimation? = null
	private var lastSeenReport: ImmutableProgress? = null

	override fun accept(progress: Progress) {
		when {
			// A complete report clears the bar and forgets the last report, so the next incomplete
			// report starts a new bar.
			progress.complete -> close()
			else -> {
				val lastSeen = lastSeenReport
				// Rebuilds when the indeterminate flag or units differ, when the message differs,
				// or when no bar exists. E.g. moving from byte units to other units, or from
				// indeterminate to counted, needs a different layout.
				if ((lastSeen != null && !structurallyEqual(progress, lastSeen)) ||
					progress.message != lastSeen?.message ||
					bar == null
				) {
					bar?.clear()
					bar = setup(progress)
				}

				if (!progress.indeterminate) {
					bar!!.update(progress.completed, progress.expectedTotal)
				}

				lastSeenReport = progress.immutableReport()
			}
		}
	}

	override fun close() {
		bar?.clear()
		bar = null
		lastSeenReport = null
	}

	private fun setup(progress: Progress): ProgressAnimation {
		val bar = mordantTerminal.progressAnimation {
			padding = 1
			spinner(Spinner.Dots(TextStyle(TextColors.brightGreen)))
			text(TextStyles.bold(progress.message ?: "Working"))

			if (!progress.indeterminate) {
				percentage()
				progressBar()
				completed(includeTotal = true)
				if (progress.units == Progress.Units.BYTES) {
					speed("B/s")
				}
				timeRemaining()
			}
		}
		bar.start()
		return bar
	}

	/**
	 * Whether [setup] lays out both reports the same way.
	 */
	private fun structurallyEqual(progress: Progress, lastSeen: Progress): Boolean =
		progress.indeterminate == lastSeen.indeterminate && progress.units == lastSeen.units
}

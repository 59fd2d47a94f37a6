/*
 * Drives a LegacyTerminalProgressTracker against a recording terminal as a report turns
 * determinate, switches units and then completes. Checks for text to appear poll through
 * eventually, because the drawn text may only reach the recorder after accept returns.
 */
package hydraulic.progress

import com.github.ajalt.mordant.terminal.ExperimentalTerminalApi
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalRecorder
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTerminalApi::class)
class LegacyTerminalProgressTrackerTest {
	@Test
	fun `rebuilds the bar when the report changes its layout, and clears it on completion`() {
		val recorder = TerminalRecorder(width = 120)
		val tracker = LegacyTerminalProgressTracker(Terminal(terminalInterface = recorder))
		val items = ImmutableProgress("Reading", 0, 4, Progress.Units.ITEMS, indeterminate = true)

		tracker.accept(items)
		// The same report made determinate: 1 of 4 items is the expected 25%.
		tracker.accept(items.copy(completed = 1, indeterminate = false))
		eventually { recorder.output().let { "Reading" in it && "25%" in it } }

		// With bytes as units, the expected output has the amounts as 2.0/4.0 and a B/s speed.
		tracker.accept(items.copy(completed = 2, indeterminate = false, units = Progress.Units.BYTES))
		eventually { "2.0/4.0" in recorder.output() && "B/s" in recorder.output() }
		// Clearing here leaves only what follows the completion for the final check.
		recorder.clearOutput()

		tracker.accept(items.copy(completed = 4, indeterminate = false, units = Progress.Units.BYTES))
		// A fixed wait rather than eventually, because the check is for the label being absent.
		Thread.sleep(300)
		// What follows the completion only erases the bar.
		val afterCompletion = recorder.output()
		// Output that is not empty yet lacks the label means something was written after
		// completion without redrawing the bar.
		assertTrue(afterCompletion.isNotEmpty() && "Reading" !in afterCompletion, afterCompletion)
	}
}

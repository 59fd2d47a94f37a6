/*
 * Tests TerminalProgressTracker against a TerminalRecorder, and ProgressStatsAccumulator on its
 * own. The file also holds the eventually helper that the legacy tracker test uses. Drawing
 * reaches the recorder asynchronously, so checks that text appears poll through eventually. Checks
 * that nothing more is drawn take a snapshot, sleep for a fixed time and compare.
 */
package hydraulic.progress

import com.github.ajalt.mordant.terminal.ExperimentalTerminalApi
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalRecorder
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Duration

/**
 * Waits up to five seconds for [condition], which a render thread makes true.
 */
internal fun eventually(condition: () -> Boolean) {
	// The deadline is taken once. When it passes, check throws IllegalStateException and fails the
	// test. Otherwise the condition is polled every 20 ms.
	val deadline = System.nanoTime() + 5_000_000_000L
	while (!condition()) {
		check(System.nanoTime() < deadline) { "condition not met in time" }
		Thread.sleep(20)
	}
}

@OptIn(ExperimentalTerminalApi::class)
class TerminalProgressTrackerTest {
	@Test
	fun `draws the primary report and each task, until the primary report completes`() {
		val recorder = TerminalRecorder(width = 100)
		// The test expects IDLE in the output with only one task started on this tracker.
		val tracker = TerminalProgressTracker(Terminal(terminalInterface = recorder), 2)
		val task = tracker.startTask(0, "Upload")
		val primary = ImmutableProgress("Copying files", 0, 1, Progress.Units.ITEMS)
		tracker.accept(primary)
		task.accept(ImmutableProgress("a.bin", 0, 1000, Progress.Units.BYTES))
		task.accept(ImmutableProgress("a.bin", 500, 1000, Progress.Units.BYTES))

		// Waits for the task's message, then checks the primary label and the task name in the
		// same snapshot.
		eventually { "a.bin" in recorder.output() }
		val shown = recorder.output()
		assertTrue("Copying files" in shown, shown)
		assertTrue("Upload" in shown, shown)
		assertTrue("IDLE" in shown, shown)

		// After the primary report completes, the output taken now must still match 200 ms later,
		// so no further drawing is expected.
		tracker.accept(primary.withCompleted(1))
		val atEnd = recorder.output()
		Thread.sleep(200)
		assertEquals(atEnd, recorder.output())
	}

	@Test
	fun `suppressing before drawing starts holds it back until unsuppressed, and returns after close`() {
		val recorder = TerminalRecorder(width = 100)
		val tracker = TerminalProgressTracker(Terminal(terminalInterface = recorder), 1)
		// Makes the test fail rather than hang if suppression, unsuppression or close blocks.
		assertTimeoutPreemptively(Duration.ofSeconds(5)) {
			tracker.suppressConsoleIO()
			tracker.accept(ImmutableProgress("Copying files", 0, 1, Progress.Units.ITEMS))
			Thread.sleep(200)
			// While suppressed, nothing reaches the recorder, even after a report and a wait.
			assertEquals("", recorder.output())

			tracker.unsuppressConsoleIO()
			eventually { "Copying files" in recorder.output() }
			// Suppressing again after close is expected to return within the timeout.
			tracker.close()
			tracker.suppressConsoleIO()
		}
	}

	@Test
	fun `the speed is the average of the reports seen, and zero before time passes`() {
		val accumulator = ProgressStatsAccumulator()
		// With no reports, firstAt and lastAt are both 0, so nanos is 0 and the getter returns
		// 0.0.
		assertEquals(0.0, accumulator.averageProgress)
		accumulator.accept(ImmutableProgress(null, 100, 10_000, Progress.Units.BYTES))
		// A single report sets first and last to the same instant, so the speed is still zero.
		assertEquals(0.0, accumulator.averageProgress)

		// 1000 units over 0.2 s gives 5000 per second, the top of the range. A longer gap gives
		// less, down to 100 at 10 s.
		Thread.sleep(200)
		accumulator.accept(ImmutableProgress(null, 1100, 10_000, Progress.Units.BYTES))
		// 1000 bytes over at least 0.2 s.
		assertTrue(accumulator.averageProgress in 100.0..5000.0, accumulator.averageProgress.toString())
	}
}

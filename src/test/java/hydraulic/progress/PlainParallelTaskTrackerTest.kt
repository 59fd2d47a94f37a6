/*
 * Checks the exact lines PlainParallelTaskTracker prints while two tasks report. It captures
 * standard output, and each expected line starts with the task number and name.
 */
package hydraulic.progress

import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlainParallelTaskTrackerTest {
	/**
	 * Replaces System.out with an in-memory stream while block runs and restores it in finally,
	 * even if block throws. Blank lines are dropped, so only printed lines are compared.
	 */
	private fun printed(block: () -> Unit): List<String> {
		val original = System.out
		val buffer = ByteArrayOutputStream()
		System.setOut(PrintStream(buffer, true))
		try {
			block()
		} finally {
			System.setOut(original)
		}
		return buffer.toString().lines().filter { it.isNotEmpty() }
	}

	@Test
	fun `prints the reports of each task as paced lines, and every completion`() {
		// One gigabyte is expected to print as 1024.00 MB and two as 2.0 GB.
		val gigabyte = 1024L * 1024 * 1024
		val lines = printed {
			PlainParallelTaskTracker().use { tracker ->
				val upload = tracker.startTask(2, "Upload")
				val scan = tracker.startTask(3, "Scan")
				upload.accept(ImmutableProgress("a.bin", gigabyte, 2 * gigabyte, Progress.Units.BYTES))
				// Within two seconds of the last line, so dropped.
				upload.accept(ImmutableProgress("a.bin", gigabyte + 1, 2 * gigabyte, Progress.Units.BYTES))
				// The expected lines have no entry for this indeterminate report; only the
				// complete one after it shows.
				scan.accept(ImmutableProgress(null, 1, 4, Progress.Units.ITEMS, indeterminate = true))
				scan.accept(ImmutableProgress(null, 4, 4, Progress.Units.ITEMS))
				// Expected to print even though it closely follows the dropped report, since it is
				// complete.
				upload.accept(ImmutableProgress("a.bin", 2 * gigabyte, 2 * gigabyte, Progress.Units.BYTES))
			}
		}
		assertEquals(
			listOf(
				"2. Upload: a.bin 50% (1024.00 MB of 2.0 GB)",
				"3. Scan 100% (4 of 4)",
				"2. Upload: a.bin 100% (2.0 GB of 2.0 GB)",
			),
			lines,
		)
	}
}

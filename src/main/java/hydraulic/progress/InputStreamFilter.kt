/*
 * Wraps an input stream so that every successful read adds its byte count to a running total and
 * sends the callback a report built from baseReport and that total. mark and reset keep the total
 * in step with the stream's position.
 */
package hydraulic.progress

import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * [FilterInputStream] which tracks bytes read with callback specified in ctor. Same as [Progress.Consumer]
 */
internal class InputStreamFilter(
	stream: InputStream,
	callback: Progress.Consumer,
	private val baseReport: ImmutableProgress,
) : FilterInputStream(stream) {

	private val callback = ProgressConsumerInvoker.wrap(callback)
	private val read = AtomicLong()

	private var mark = -1L

	private fun didRead(bytes: Long) {
		val total = read.addAndGet(bytes)

		var progress: ImmutableProgress = baseReport.withIncremented(total)
		// Once the total passes the expected total, the expected total is set one past the total
		// so it stays above what was read; e.g. expected 100 and read 120 gives 121.
		if (baseReport.expectedTotal < total) {
			progress = progress.withExpectedTotal(total + 1)
		}

		callback.accept(progress)
	}

	override fun read(): Int = `in`.read().also {
		if (it != -1) {
			didRead(1)
		}
	}

	override fun read(b: ByteArray): Int = `in`.read(b)
		.also {
			if (it != -1) {
				didRead(it.toLong())
			}
		}

	override fun read(b: ByteArray, off: Int, len: Int): Int = `in`.read(b, off, len)
		.also {
			if (it != -1) {
				didRead(it.toLong())
			}
		}

	override fun close() {
		`in`.close()
	}

	override fun mark(readlimit: Int) {
		`in`.mark(readlimit)
		mark = read.get()
	}

	override fun reset() {
		`in`.reset()
		// Rolls the total back to the count saved by mark, matching the stream's rewind.
		read.set(mark)
	}
}

/*
 * Tests the progress wrappers: InputStreamFilter counting bytes, IteratorWithProgress counting
 * elements, ProgressConsumerInvoker muting a consumer that throws, and ProgressConsumerResetter
 * swapping consumers. Each test sends its reports to collect, which appends them to reports, and
 * then checks that list.
 */
package hydraulic.progress

import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.OutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WrappersTest {
	private val reports = mutableListOf<Progress>()
	/**
	 * JUnit makes a new instance for each test method by default, so reports starts empty in every
	 * test.
	 */
	private val collect = Progress.Consumer { reports += it }

	private fun bytes(expected: Long) = ImmutableProgress("data", 0, expected, Progress.Units.BYTES)

	@Test
	fun `a stream that overruns its expected total raises it past the count`() {
		// Six bytes are read against a declared total of 4. The last report is expected at
		// completed 6 and expectedTotal 7, so it is not complete.
		InputStreamFilter(ByteArrayInputStream(ByteArray(6)), collect, bytes(4)).use { it.copyTo(OutputStream.nullOutputStream()) }
		assertEquals(bytes(4).withCompleted(6).withExpectedTotal(7), reports.last())
	}

	@Test
	fun `bytes read again after a reset are not counted twice`() {
		InputStreamFilter(ByteArrayInputStream(ByteArray(10)), collect, bytes(10)).use {
			// Five bytes are read, rewound, then all 10 read; the expected final count is 10, not
			// 15.
			it.mark(10)
			it.readNBytes(5)
			it.reset()
			it.copyTo(OutputStream.nullOutputStream())
		}
		assertEquals(10, reports.last().completed)
		assertTrue(reports.last().complete)
	}

	@Test
	fun `an iteration reports each element and completes once, closing its iterator`() {
		var closed = false
		// The iterator is also Closeable, so the test can see whether IteratorWithProgress closes
		// it.
		val elements = object : Iterator<Int> by listOf(1, 2).iterator(), Closeable {
			override fun close() {
				closed = true
			}
		}
		val base = ImmutableProgress("items", 0, 2, Progress.Units.ITEMS)
		IteratorWithProgress(elements, collect, base).use { it.forEach { } }
		// Three reports are expected: the start at 0, then one after each element.
		assertEquals(listOf(0L, 1L, 2L), reports.map { it.completed })
		assertTrue(closed)
	}

	@Test
	fun `an indeterminate iteration reports only its start and its completion`() {
		val base = ImmutableProgress("items", 0, 1, Progress.Units.ITEMS, indeterminate = true)
		IteratorWithProgress(listOf(1, 2, 3).iterator(), collect, base).use { it.forEach { } }
		// Three elements against a total of 1 yield only the starting report and one completion at
		// 1, with nothing per element.
		assertEquals(listOf(base, base.withCompleted(1)), reports)
	}

	@Test
	fun `a consumer that throws is muted but still gets the completion`() {
		val failing = Progress.Consumer {
			reports += it
			// Throws on every report except the complete one.
			if (!it.complete) throw IllegalStateException("broken display")
		}
		val wrapped = ProgressConsumerInvoker.wrap(failing)
		// Wrapping an already wrapped consumer returns the same object, so guards do not stack.
		assertSame(wrapped, ProgressConsumerInvoker.wrap(wrapped))

		val base = bytes(3)
		wrapped.accept(base.withCompleted(1))
		wrapped.accept(base.withCompleted(2))
		wrapped.accept(base.withCompleted(3))
		// Report 2 is missing because the consumer is muted after throwing on 1, yet the complete
		// report at 3 still reaches it.
		assertEquals(listOf(1L, 3L), reports.map { it.completed })
	}

	@Test
	fun `a resetter starts a fresh consumer after each completion and closes the current one`() {
		val made = mutableListOf<Counting>()
		val resetter = ProgressConsumerResetter { Counting().also { made += it } }
		val base = bytes(2)
		resetter.accept(base.withCompleted(1))
		resetter.accept(base.withCompleted(2))
		resetter.accept(base.withCompleted(1))
		resetter.close()
		// The first consumer gets 1 and then the completing 2, and the second gets the later 1.
		// Only the second is expected to be closed, by the resetter's close.
		assertEquals(listOf(2, 1), made.map { it.accepted })
		assertEquals(listOf(false, true), made.map { it.closed })
	}

	/**
	 * Counts accepted reports and records whether close was called.
	 */
	private class Counting : Progress.Consumer, AutoCloseable {
		var accepted = 0
		var closed = false

		override fun accept(progress: Progress) {
			accepted++
		}

		override fun close() {
			closed = true
		}
	}
}

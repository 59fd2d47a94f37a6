package hydraulic.progress

import hydraulic.types.progress.Progress
import java.util.concurrent.Callable

/**
 * Consumer wrapper which calls fresh instance of a concrete sub-consumer (e.g. terminal, file) in case of progress reset.
 *
 * If the consumer sends progress with #complete in true, that consumer is dropped and we create new one on next progress invocation.
 */
class ProgressConsumerResetter<T : Progress.Consumer>(
	private val factory: Callable<T>,
) : Progress.Consumer, AutoCloseable {
	var current: T? = null
		private set

	override fun accept(progress: Progress) {
		// Created lazily, so a fresh consumer starts after each completion.
		if (current == null) {
			current = factory.call()
		}
		current!!.accept(progress)

		if (progress.complete) {
			current = null
		}
	}

	/**
	 * Only the current consumer is closed; consumers already dropped after completion are not
	 * closed here.
	 */
	override fun close() {
		(current as? AutoCloseable)?.close()
	}

}

package hydraulic.progress

import hydraulic.types.progress.Progress
import org.tinylog.kotlin.Logger

/**
 * Adapter for [Progress.Consumer] that captures all exceptions, logs them, and suppresses
 * further calls.
 */
internal class ProgressConsumerInvoker(
	private val callback: Progress.Consumer,
) : Progress.Consumer, AutoCloseable {

	private var thrown = false

	/**
	 * Synchronized so calls from parallel tasks are serialized and the thrown flag stays
	 * consistent.
	 */
	@Synchronized
	override fun close() {
		(callback as? AutoCloseable)?.close()
	}

	@Synchronized
	override fun accept(progress: Progress) {
		try {
			// After a failure, further reports are dropped, but complete reports are still passed
			// on so the consumer can finish.
			if (!thrown || progress.complete) {
				callback.accept(progress)
			}
		} catch (e: Exception) {
			thrown = true
			Logger.error(e, "Exception in progress tracking callback, suppressing")
		}
	}

	companion object {
		/**
		 * If the callback is already an instance of [ProgressConsumerInvoker], return it as-is.
		 * Otherwise instantiate [ProgressConsumerInvoker] around callback and return it.
		 */
		@JvmStatic
		fun wrap(callback: Progress.Consumer): Progress.Consumer =
			when (callback) {
				is ProgressConsumerInvoker -> callback
				else -> ProgressConsumerInvoker(callback)
			}
	}
}

package hydraulic.kotlin.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Holds a value that is only reached behind a reentrant lock.
 */
class Locker<T>(
	@PublishedApi internal val value: T,
) {
	@PublishedApi
	internal val lock = ReentrantLock()

	/**
	 * Whether the calling thread holds the lock.
	 */
	val isLocked: Boolean
		get() = lock.isHeldByCurrentThread

	/**
	 * Runs [block] on the value while holding the lock, and returns what it returns.
	 */
	inline fun <R> withLockUnchecked(block: T.() -> R): R = lock.withLock { value.block() }
}

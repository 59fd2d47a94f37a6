package hydraulic.types.progress

/**
 * A report of how far an operation has come: [completed] of [expectedTotal] [units].
 */
interface Progress {
	val message: String?
	val completed: Long
	val expectedTotal: Long
	val units: Units

	/**
	 * The operation can't tell how far it has come; [expectedTotal] is still set, so that completing
	 * it up to that total marks the end.
	 */
	val indeterminate: Boolean

	/**
	 * True once [completed] has reached [expectedTotal].
	 */
	val complete: Boolean
		get() = completed >= expectedTotal

	fun immutableReport(): ImmutableProgress

	/**
	 * Receives the reports of an operation.
	 */
	fun interface Consumer {
		fun accept(progress: Progress)
	}

	enum class Units {
		BYTES,
		ITEMS,
	}
}

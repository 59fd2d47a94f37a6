/*
 * Value form of a Progress report: each with method builds a changed copy through the data class
 * copy and leaves the receiver as it is, so a report can be kept while the next is made.
 */
package hydraulic.types.progress

/**
 * A [Progress] that doesn't change; the `with` methods return changed copies.
 */
data class ImmutableProgress(
	override val message: String?,
	override val completed: Long,
	override val expectedTotal: Long,
	override val units: Progress.Units,
	override val indeterminate: Boolean = false,
) : Progress {
	/**
	 * Already immutable, so it returns itself rather than a copy.
	 */
	override fun immutableReport(): ImmutableProgress = this

	fun withCompleted(completed: Long): ImmutableProgress = copy(completed = completed)

	/**
	 * Example: completed 5 and amount 3 give 8, with the other fields kept.
	 */
	fun withIncremented(amount: Long): ImmutableProgress = copy(completed = completed + amount)

	fun withExpectedTotal(expectedTotal: Long): ImmutableProgress = copy(expectedTotal = expectedTotal)

	fun withMessage(message: String?): ImmutableProgress = copy(message = message)
}

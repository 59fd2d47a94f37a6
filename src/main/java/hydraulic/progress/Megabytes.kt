/*
 * Formats a byte count as GB with one decimal above 1 GiB, otherwise as MB with two.
 */
package hydraulic.progress

@JvmInline
internal value class Megabytes(val bytes: Long) {
	override fun toString(): String {
		return if (bytes > 1024 * 1024 * 1024) {
			"%.1f GB".format(bytes / 1024.0 / 1024 / 1024)
		} else {
			"%.2f MB".format(bytes / 1024.0 / 1024)
		}
	}
}

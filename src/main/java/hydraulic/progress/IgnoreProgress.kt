/*
 * A progress consumer that drops every report it receives.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

object IgnoreProgress : Progress.Consumer {
	override fun accept(progress: Progress) {
		// Do nothing
	}
}

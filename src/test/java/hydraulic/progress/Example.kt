package hydraulic.progress

import com.github.ajalt.mordant.terminal.ExperimentalTerminalApi
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import java.io.File
import java.io.OutputStream
import kotlin.system.exitProcess

/**
 * Reads the files named on the command line and shows their progress with the tracker named first:
 * plain, terminal or legacy.
 */
@OptIn(ExperimentalTerminalApi::class)
fun main(args: Array<String>) {
	val files = args.drop(1).map(::File)
	val terminal by lazy { Terminal() }
	val tracker = when (args.firstOrNull()) {
		"plain" -> PlainParallelTaskTracker()
		"terminal" -> TerminalProgressTracker(terminal, 1)
		"legacy" -> IgnoreTaskProgressTracker
		else -> {
			System.err.println("usage: Example plain|terminal|legacy FILE...")
			exitProcess(2)
		}
	}
	// Each file gets a fresh bar: the resetter builds a new tracker after every completed file.
	val legacy = if (tracker === IgnoreTaskProgressTracker) {
		ProgressConsumerResetter { LegacyTerminalProgressTracker(terminal) }
	} else {
		null
	}

	tracker.use {
		val overall = ImmutableProgress("Reading ${files.size} files", 0, files.size.toLong(), Progress.Units.ITEMS, indeterminate = true)
		IteratorWithProgress(files.iterator(), tracker, overall).use { iterator ->
			for ((index, file) in iterator.withIndex()) {
				val consumer = legacy ?: tracker.startTask(index, file.name)
				val report = ImmutableProgress(file.name, 0, file.length(), Progress.Units.BYTES)
				InputStreamFilter(file.inputStream(), consumer, report).use { it.copyTo(OutputStream.nullOutputStream()) }
			}
		}
	}
	legacy?.close()
}

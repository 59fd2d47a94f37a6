/*
 * Draws a live status display on the terminal: a spinner line for overall progress, then one row
 * per task slot, redrawn by a daemon render thread about every 32 ms through a mordant Animation.
 * Overall progress arrives through accept, and per-task progress through the Bar that startTask
 * returns; both write into the shared State behind one Locker, which the render thread also takes
 * each frame. The first accept starts the thread and registers a shutdown hook. Close stops the
 * thread and shows the cursor again, and suppress and unsuppress calls give other console output
 * the terminal.
 */
package hydraulic.progress

import com.github.ajalt.colormath.model.RGB
import com.github.ajalt.mordant.animation.Animation
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Theme
import com.github.ajalt.mordant.rendering.Widget
import com.github.ajalt.mordant.table.ColumnWidth
import com.github.ajalt.mordant.table.grid
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.EmptyWidget
import com.github.ajalt.mordant.widgets.ProgressBar
import com.github.ajalt.mordant.widgets.Text
import com.github.ajalt.mordant.widgets.progressLayout
import humanize.Humanize
import hydraulic.kotlin.utils.Locker
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import java.time.Duration
import java.time.Instant
import java.util.IdentityHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.roundToLong

/**
 * Tracks progress of an operation to the terminal
 */
class TerminalProgressTracker(
    private val terminal: Terminal,
    private val minBars: Int
) : ParallelProgressConsumer {
    /**
     * Counts animation updates; the render thread divides it by four to choose the spinner glyph.
     */
    private val currentFrame = AtomicLong()
    /**
     * Elapsed time is measured from construction, not from the first report, and both the top
     * row's timer and every secondary bar's speed layout use it.
     */
    private val startTime = System.nanoTime()
    /**
     * Created unstarted and registered only in maybeStart, so that a JVM exit during rendering
     * still runs close, which clears the animation and shows the cursor.
     */
    private val shutdownHook = thread(start = false, name = "Terminal progress tracker shutdown hook") {
        close()
    }

    private val mutex = Locker(State())
    private val renderThread = RenderThread()
    /**
     * Carries +1 or -1 suppress commands to the render thread; nothing is buffered, so an offer
     * succeeds only while the render thread is polling.
     */
    private val suppressCommands = SynchronousQueue<Int>()

    /**
     * The returned Bar clears its own slot when closed, and until then it forwards progress into
     * its row.
     */
    override fun startTask(index: Int, title: String): Progress.Consumer {
        mutex.withLockUnchecked {
            return startBar(index, title)
        }
    }

    /**
     * Grows the slot list with nulls so that index becomes valid. For example, with 2 slots
     * (lastIndex 1) and index 4, it adds 3 nulls, giving 5 slots. A bar already at that index is
     * replaced.
     */
    private fun State.startBar(index: Int, title: String): Bar {
        if (index > bars.lastIndex) {
            bars.addAll(Array(index - bars.lastIndex) { null })
        }
        val bar = Bar(title) {
            // Closing nulls the slot rather than removing it, so later indexes keep their rows and
            // the row shows as IDLE.
            mutex.withLockUnchecked { bars[index] = null }
        }
        bars[index] = bar
        return bar
    }

    override fun accept(progress: Progress) {
        // The complete flag is read under the lock, but close runs after the lock is released,
        // because close joins the render thread and that thread takes the same lock every frame.
        val done = mutex.withLockUnchecked {
            maybeStart()
            lastPrimaryReport = progress.immutableReport()

            progress.complete
        }

        if (done) close()
    }

    private val elapsedDuration get() = Duration.ofNanos(System.nanoTime() - startTime)

    private val elapsedHumanized: String
        get() {
            val seconds = elapsedDuration.toSeconds()
            // Under a minute this gives one decimal, so 1500 ms shows as "1.5s".
            return if (seconds >= 60) Humanize.duration(seconds)
            else "%.1fs".format(elapsedDuration.toMillis() / 1000.0)
        }

    private fun maybeStart() {
        mutex.withLockUnchecked {
            // The running flag makes registering the hook and starting the thread happen once,
            // since a Thread can be started only once.
            if (!running) {
                running = true
                Runtime.getRuntime().addShutdownHook(shutdownHook)
                renderThread.start()
            }
        }
    }

    override fun suppressConsoleIO() {
        // A SynchronousQueue hands the value over only when the render thread's poll takes it, so
        // this waits up to about one frame and returns only once the render thread has received
        // the command.
        sendSuppressCommand(1)
    }

    override fun unsuppressConsoleIO() {
        sendSuppressCommand(-1)
    }

    /**
     * Suppression nests: each +1 must be matched by a -1, and the checks here and in the render
     * thread fail if the count would drop below zero.
     */
    private fun sendSuppressCommand(command: Int) {
        mutex.withLockUnchecked {
            // Before the render thread starts, the count is kept for it to begin with.
            if (!running) {
                suppressedBeforeStart += command
                check(suppressedBeforeStart >= 0)
                return
            }
        }
        // Once the render thread has ended after close, nothing takes the command.
        while (!suppressCommands.offer(command, 32, TimeUnit.MILLISECONDS)) {
            if (!renderThread.isAlive) return
        }
    }

    override fun close() {
        mutex.withLockUnchecked {
            // Close does nothing if rendering never started, because no hook or thread exists
            // then. The closed flag makes repeat calls, including the one from the shutdown hook,
            // return at once, and it keeps the latch counted down only once.
            if (!running || closed) return

            closed = true
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook)
            } catch (_: IllegalStateException) {
                // happens when this method is called during shutdownhook execution
            }

            renderThread.close()
        }

        // The check asserts that the lock is not held here, because join waits for a thread that
        // needs that lock.
        check(!mutex.isLocked)
        renderThread.join()

        terminal.cursor.show()
    }

    private inner class State {
        var running = false
        var closed = false
        var suppressedBeforeStart = 0
        /**
         * Pre-filled with minBars nulls, so at least that many IDLE rows are drawn before any task
         * starts.
         */
        val bars = ArrayList<Bar?>().apply {
            repeat(minBars) {
                add(null)
            }
        }
        val operations = IdentityHashMap<Any, Bar>()
        var lastPrimaryReport: ImmutableProgress? = null
    }

    private inner class RenderThread : Thread("Terminal progress tracker rendering thread") {
        init {
            // Daemon, so the render thread alone never keeps the JVM running.
            isDaemon = true
        }

        /**
         * Smoothed percentage shown by the primary bar. It is -1 until the first non-zero real
         * percentage is seen.
         */
        private var currentPrimaryProgress = -1L
        private val latch = CountDownLatch(1)

        override fun run() {
            // Starts from suppressions requested before the thread existed.
            var suppressCount = mutex.withLockUnchecked { suppressedBeforeStart }

            var animation: Animation<Int>? = null
            var lastBarCount = -1

            while (true) {
                val barCount = mutex.withLockUnchecked {
                    for (bar in bars) bar?.snapshotNow()

                    bars.size
                }

                // A change in slot count changes the display's height, so the old animation is
                // cleared and a new one is built with the new layout.
                if (barCount != lastBarCount) {
                    animation?.clear()
                    animation = null
                    lastBarCount = barCount
                }

                // poll does not block; it returns null, which becomes 0, unless a sender is
                // waiting in offer.
                val command = suppressCommands.poll() ?: 0
                if (command != 0) {
                    suppressCount += command
                    check(suppressCount >= 0)

                    // While suppressed, the display is erased and the cursor shown, so other
                    // output writes on a clean terminal. Drawing resumes with a new animation once
                    // the count returns to zero.
                    if (suppressCount > 0) {
                        animation?.clear()
                        animation = null
                        terminal.cursor.show()
                    }
                }

                if (suppressCount == 0) {
                    val displayInstance = animation ?: run {
                        terminal.cursor.hide(showOnExit = false)

                        object : Animation<Int>(terminal) {
                            override fun renderData(data: Int): Widget {
                                return renderFrame(data)
                            }
                        }.also {
                            animation = it
                        }
                    }

                    // The spinner advances every fourth update. For example, counter 37 gives 37 /
                    // 4 = 9, and 9 mod 10 = 9, the last glyph.
                    displayInstance.update((currentFrame.getAndAdd(1) / 4).mod(dots.size))

                }

                // The latch wait serves as both the frame delay and the stop signal: it returns
                // true only after close counts it down.
                if (latch.await(32, TimeUnit.MILLISECONDS)) {
                    break
                }
            }

            animation?.clear()
        }

        private fun renderFrame(frame: Int): Widget {
            // Copies the primary report and the slot list under the lock, so the layout below is
            // built from a stable list. Each bar's lastSnapshot takes the lock again on its own.
            val (lastPrimaryReport, bars) = mutex.withLockUnchecked {
                lastPrimaryReport to ArrayList(bars)
            }

            return grid {
                column(0) {
                    width = ColumnWidth.Expand()
                }
                row(grid {
                    row {
                        cell(Text(TextColors.green(dots[frame])))
                        if (lastPrimaryReport != null) {
                            cell(TextStyles.bold(lastPrimaryReport.message ?: "Working"))
                            if (!lastPrimaryReport.indeterminate) {
                                cell(primaryProgressBar(lastPrimaryReport))
                            } else {
                                cell(EmptyWidget)
                            }
                        } else {
                            cell(TextStyles.bold("Working"))
                            cell("")
                        }

                        cell(Text(TextStyles.dim(elapsedHumanized.padStart(5))))
                    }
                    column(2) {
                        width = ColumnWidth.Expand()
                    }
                })

                for (bar in bars) {
                    row(grid {
                        row {
                            val caret = "❯"
                            // A slot with no bar, or a bar with neither a title nor a snapshot
                            // yet, shows as IDLE.
                            if (bar == null || bar.title == null && bar.lastSnapshot == null) {
                                val style = TextStyle(dim = true)
                                cell(Text(style(caret)))
                                cell(Text(style("IDLE")))
                            } else {
                                cell(TextColors.brightBlue(caret))
                                var message = ""
                                if (bar.title != null) {
                                    message = TextStyles.bold(bar.title)
                                }

                                val lastSnapshot = bar.lastSnapshot
                                val progressMessage = lastSnapshot?.progress?.message
                                if (progressMessage != null) {
                                    // Without a title, the progress message becomes the bold text;
                                    // with one, it follows the title after two spaces.
                                    if (message == "") {
                                        message = TextStyles.bold(progressMessage)
                                    } else {
                                        message += "  " + progressMessage
                                    }
                                }

                                if (lastSnapshot == null || lastSnapshot.progress.indeterminate) {
                                    cell(message)
                                } else {
                                    cell(secondaryProgressBar(lastSnapshot.progress, lastSnapshot, message))
                                }

                            }
                        }
                        if (bar != null) {
                            column(1) {
                                width = ColumnWidth.Expand()
                            }
                        }
                    })
                }
            }
        }

        private fun primaryProgressBar(primary: ImmutableProgress): Widget {
            val cyclePeriodSeconds = 4

            // The pulse repeats every 4 s; for example, 5.0 s elapsed gives (5.0 % 4) / 4 = 0.25.
            val cycleTime = elapsedDuration.toMillis() / 1000.0
            val pulsePosition = ((cycleTime % cyclePeriodSeconds) / cyclePeriodSeconds)
            // Real percentage, truncated: 30 of 120 completed gives 25.
            val realProgress = (primary.completed.toDouble() / primary.expectedTotal * 100).toLong()

            // The first non-zero percentage is shown at once. After that, the shown value rises by
            // at most one point per frame toward the real value and never falls, so a jump from 25
            // to 40 takes 15 frames.
            val progressPercent = if (currentPrimaryProgress == -1L) {
                if (realProgress > 0) currentPrimaryProgress = realProgress

                currentPrimaryProgress
            } else {
                if (currentPrimaryProgress < realProgress) currentPrimaryProgress++
                currentPrimaryProgress
            }

            return ProgressBar(
                total = 100L, pulsePosition = pulsePosition.toFloat(), completed = progressPercent,
                pendingStyle = TextColors.gray,
                completeStyle = TextStyle(RGB("#98c379"))
            )
        }

        private fun secondaryProgressBar(
            report: ImmutableProgress,
            snapshot: Snapshot,
            message: String
        ): Widget {
            val bar = progressLayout {
                text(message)
                progressBar(
                    pendingStyle = TextColors.gray,
                    finishedStyle = Theme.Default.styles["progressbar.complete"]
                )

                if (report.units == Progress.Units.BYTES) {
                    speed("B/s", TextStyle(dim = true))
                }
            }

            // Speed uses the snapshot's smoothed average, which is null once a bar shows as
            // finished.
            return bar.build(
                report.completed, report.expectedTotal, elapsedDuration.toMillis() / 1000.0,
                snapshot.average?.toDouble()
            )
        }

        fun close() {
            // Close may run only once, which the outer closed flag ensures.
            check(latch.count == 1L)
            latch.countDown()
        }
    }

    private class Snapshot(
        val progress: ImmutableProgress,
        val average: Long?,
        val at: Instant = Instant.now()
    )

    private inner class Bar(
        val title: String?,
        val whenDone: () -> Unit
    ) : Progress.Consumer, AutoCloseable {
        /**
         * Progress goes through a ProgressConsumerResetter, and the displayed snapshot is read
         * from whatever BarTracker it currently holds.
         */
        private val tracker =
            ProgressConsumerResetter<BarTracker> { BarTracker() }

        val lastSnapshot: Snapshot?
            get() = mutex.withLockUnchecked { tracker.current?.lastSnapshot }

        override fun accept(progress: Progress) {
            mutex.withLockUnchecked {
                tracker.accept(progress)
            }
        }

        override fun close() {
            whenDone()
        }

        fun snapshotNow() {
            mutex.withLockUnchecked {
                tracker.current?.snapshot()
            }
        }
    }

    private inner class BarTracker : Progress.Consumer {
        private var lastReport: ImmutableProgress? = null
        var lastSnapshot: Snapshot? = null

        private var done = false
        /**
         * Counts snapshots, not frames: a finished bar shows full for 10 snapshots before its row
         * goes IDLE.
         */
        private var framesAtCompletion = 10

        private val accumulator = ProgressStatsAccumulator()

        override fun accept(progress: Progress) {
            // Callers must hold the tracker's lock, as Bar.accept and Bar.snapshotNow do.
            check(mutex.isLocked)

            if (progress.complete) {
                done = true
            } else {
                // A non-complete report after a complete one fails this check.
                check(!done)
                lastReport = progress.immutableReport()
            }

            // Every report, complete or not, feeds the speed average.
            accumulator.accept(progress)
        }

        fun snapshot() {
            check(mutex.isLocked)

            if (!done && lastReport == null) return
            val lastReport = lastReport ?: return
            val previous = lastSnapshot
            if (previous != null) {
                val sinceLast = Duration.between(previous.at, Instant.now())
                // Snapshots are taken at most every 250 ms, even though the render thread asks for
                // one each frame, so displayed speed and the completion countdown change at that
                // pace.
                if (sinceLast.toMillis() <= 250) return
            }

            lastSnapshot = Snapshot(lastReport, accumulator.averageProgress.roundToLong())

            if (done) {
                if (framesAtCompletion <= 0) {
                    lastSnapshot = null
                } else {
                    // A finished bar is drawn full, with completed set to expectedTotal and no
                    // speed. After 10 such snapshots, at least 2.5 s given the throttle, the
                    // snapshot becomes null. Each later call then finds no previous snapshot and
                    // sets it back to null, so the row stays IDLE.
                    lastSnapshot = Snapshot(
                        lastReport.withCompleted(lastReport.expectedTotal),
                        average = null
                    )
                    framesAtCompletion -= 1
                }
            }
        }
    }

    private companion object {
        /**
         * Spinner glyphs, one per step; the step index wraps at this list's size.
         */
        val dots = listOf("⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧", "⠇", "⠏")
    }
}

package dev.progress4j.api

import org.tinylog.kotlin.Logger

/** A step of work to report. Progress goes only to the log. */
data class ProgressReport(val message: String) {
    companion object {
        fun createIndeterminate(message: String) = ProgressReport(message)
    }

    fun interface Tracker {
        fun report(report: ProgressReport)

        fun <T> reportIndeterminate(message: String, block: () -> T): T {
            report(createIndeterminate(message))
            return block()
        }
    }

    interface Trackable {
        val progressTracker: Tracker
    }

    object LogTracker : Tracker {
        override fun report(report: ProgressReport) = Logger.info { report.message }
    }
}

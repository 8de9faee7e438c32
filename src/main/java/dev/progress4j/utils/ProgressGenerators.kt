package dev.progress4j.utils

import dev.progress4j.api.ProgressReport

object ProgressGenerators {
    /** Yields the items, reporting how far through them the work is. */
    fun <T> withProgress(items: Collection<T>, tracker: ProgressReport.Tracker, report: ProgressReport): Sequence<T> =
        items.asSequence().mapIndexed { i, item ->
            tracker.report(ProgressReport("${report.message} (${i + 1}/${items.size})"))
            item
        }
}

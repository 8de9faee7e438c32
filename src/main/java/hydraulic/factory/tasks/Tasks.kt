package hydraulic.factory.tasks

import dev.progress4j.api.ProgressReport
import hydraulic.factory.builds.Summarizable
import java.nio.file.Path

interface BuildTask : Summarizable, ProgressReport.Trackable

interface BuildTaskWithResult<T> : BuildTask {
    val result: T
}

/** A task whose result is a file or folder the user asked for: the start copies it to the output. */
interface Gettable {
    fun getPathToGet(): Path
}

/** Marks a constructor dependency that is supplied only when it is configured. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class OptionalDependency

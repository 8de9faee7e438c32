package hydraulic.factory.tasks.cached

import dev.progress4j.api.ProgressReport
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell
import java.nio.file.Path

interface DiskCacheable {
    /** Text that changes whenever the task's output would. */
    fun getCacheKey(): String
}

/**
 * A task whose result lives in a [DiskCache] entry. The entry's key is the class, [version],
 * [getCacheKey] and the keys of the [taskDependencies]. On a miss [build] runs with a [Shell] in a
 * fresh entry folder; either way the result comes from [loadFrom].
 */
abstract class CachedBuildTask<T>(private val buildContext: BuildContext, private val version: Int) :
    BuildTaskWithResult<T>, DiskCacheable {

    val cache: DiskCache get() = buildContext.cache

    override var progressTracker: ProgressReport.Tracker = ProgressReport.LogTracker

    /** By default, the cached tasks this task holds in its fields. */
    open val taskDependencies: TaskDependencies
        get() = TaskDependencies(javaClass.declaredFields.filter { CachedBuildTask::class.java.isAssignableFrom(it.type) }
            .mapNotNull { it.isAccessible = true; it.get(this) as CachedBuildTask<*>? })

    abstract fun build(shell: Shell)

    abstract fun loadFrom(cacheEntry: Path): T

    /** Computed once, as dependents ask for it too and it may fingerprint many files. */
    val fullCacheKey: String by lazy {
        "${javaClass.name} version $version\n${getCacheKey()}\n" +
                taskDependencies.tasks.joinToString("\n") { "# Dependency\n" + it.fullCacheKey }
    }

    override val result: T by lazy {
        progressTracker.reportIndeterminate(summarize()) {
            cache.get(fullCacheKey) { entry ->
                Shell.at(entry).use { build(it) }
                null
            }.use { loadFrom(it.directory) }
        }
    }

    override fun summarize(): String = javaClass.simpleName
}

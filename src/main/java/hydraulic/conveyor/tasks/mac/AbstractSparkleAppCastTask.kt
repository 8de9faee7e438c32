package hydraulic.conveyor.tasks.mac

import com.typesafe.config.Config
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.MacKeys
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import java.net.URI
import java.nio.file.Path

/** Builds a Sparkle appcast, the zipped app and deltas from earlier releases. */
abstract class AbstractSparkleAppCastTask(build: ConveyorBuildContext) : CachedBuildTask<Path>(build, 1) {
    /** An earlier release could not be had, so no delta is made from it. */
    class CacheMiss : Exception()

    class EnclosureSite(val baseURL: URI) {
        fun packagesDirectoryURL(fileName: String): URI = baseURL.resolve(fileName)
    }

    abstract val zipTask: BuildTaskWithResult<Path>
    abstract val enclosureSite: EnclosureSite
    abstract val siteBaseURL: URI
    abstract val siteConfig: Config?
    abstract val sparkleVersion: String
    abstract val appDisplayName: String
    abstract val fsname: String
    abstract val machine: Machine
    abstract val keys: MacKeys
    abstract val oldMetadataTask: BuildTaskWithResult<Map<String, String>>?

    abstract fun computeRealURL(url: URI, version: String): URI

    abstract fun Shell.computeDeltas(): List<AppCastRenderer.Delta>
}

/** The appcast the start runs for a Mac machine: a folder with the zip, `appcast-<cpu>.rss`, deltas and the versions file. */
class SparkleAppCastTask(build: ConveyorBuildContext, private val appConfig: hydraulic.conveyor.config.views.AppConfig, override val machine: Machine) :
    AbstractSparkleAppCastTask(build), hydraulic.factory.tasks.Gettable {
    override val zipTask: BuildTaskWithResult<Path> get() = TODO("issue 9")
    override val enclosureSite: EnclosureSite get() = TODO("issue 9")
    override val siteBaseURL: URI get() = TODO("issue 9")
    override val siteConfig: Config? get() = TODO("issue 9")
    override val sparkleVersion: String get() = TODO("issue 9")
    override val appDisplayName: String get() = appConfig.displayName
    override val fsname: String get() = appConfig.fsname
    override val keys: MacKeys get() = TODO("issue 9")
    override val oldMetadataTask: BuildTaskWithResult<Map<String, String>>? get() = TODO("issue 9")
    override fun computeRealURL(url: URI, version: String): URI = TODO("issue 9")
    override fun Shell.computeDeltas(): List<AppCastRenderer.Delta> = TODO("issue 9")
    override fun getCacheKey(): String = TODO("issue 9")
    override fun build(shell: Shell): Unit = TODO("issue 9")
    override fun loadFrom(cacheEntry: Path): Path = TODO("issue 9")
    override fun getPathToGet(): Path = result
}

/*
 * Describes what a Sparkle update feed for macOS needs, and supplies it from the app config for
 * one machine. The abstract task lists the inputs an appcast build reads: the zipped app, the site
 * URLs, the keys, the version and the releases already published. SparkleAppCastTask reads the
 * site's versions file first, because its content is part of the cache key. It then runs
 * AppCastBuildAction over the zip of the signed app and writes an updated versions file that adds
 * the new release.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.Config
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.MacKeys
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.optString
import hydraulic.factory.tasks.Gettable
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.*

/** Builds a Sparkle appcast, the zipped app and deltas from earlier releases. */
abstract class AbstractSparkleAppCastTask(build: ConveyorBuildContext) : CachedBuildTask<Path>(build, 1) {
    /** An earlier release could not be had, so no delta is made from it. */
    class CacheMiss : Exception()

    // Names resolve against the base URL, so a base without a trailing slash loses its last path
    // segment when a file name is resolved.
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

/**
 * A folder with the zip, `appcast-<cpu>.rss`, deltas and `appcast-<cpu>.versions` (lines `version zipName:fingerprint`,
 * every release so far); the site's copy of the latter names the releases to make deltas from.
 */
class SparkleAppCastTask(build: ConveyorBuildContext, private val appConfig: AppConfig, override val machine: Machine) :
    AbstractSparkleAppCastTask(build), Gettable {
    private val macApp = MacAppTask(build, appConfig, machine)
    /**
     * The name is per CPU, so feeds for different CPUs keep separate release lists.
     */
    private val versionsFile = "appcast-${machine.cpu.identifier}.versions"

    /**
     * The entry is keyed only by the zip's name, which holds the fsname, the version and the CPU.
     */
    override val zipTask: CachedBuildTask<Path> = object : CachedBuildTask<Path>(build, 1) {
        private val app = macApp
        val name = "$fsname-${appConfig.version}-mac-${machine.cpu.identifier}.zip"
        override fun getCacheKey() = name
        override fun summarize() = "Zipping $name"
        override fun loadFrom(cacheEntry: Path): Path = cacheEntry / name

        /** Entries sorted and undated, so the same app gives the same fingerprint. */
        override fun build(shell: Shell) = ZipOutputStream(shell.path(name).outputStream()).use { zip ->
            val root = app.result.parent
            // Paths sort lexicographically, so each folder comes before its contents and the order
            // is the same on every run; the walk includes the `.app` folder itself.
            Files.walk(app.result).use { it.toList() }.sorted().forEach { p ->
                val dir = p.isDirectory()
                // Names are relative to the bundle's parent, so they start with `<name>.app/`;
                // folders get a trailing slash and every entry gets a zero time.
                zip.putNextEntry(ZipEntry(p.relativeTo(root).invariantSeparatorsPathString + if (dir) "/" else "").apply { time = 0 })
                if (!dir) zip.write(p.readBytes())
            }
        }
    }
    override val enclosureSite: EnclosureSite get() = EnclosureSite(siteBaseURL)
    override val siteBaseURL: URI get() = MacConfigAccess(appConfig).baseURL
    override val siteConfig: Config get() = appConfig.app.getConfig("site")
    /**
     * This version is the key of the new line in the versions file.
     */
    override val sparkleVersion: String get() = appConfig.app.optString("mac.info-plist.CFBundleVersion") ?: appConfig.version
    override val appDisplayName: String get() = appConfig.displayName
    override val fsname: String get() = appConfig.fsname
    override val keys: MacKeys get() = MacKeys(appConfig)

    /** The site's versions file; none when it gives 404. */
    override val oldMetadataTask = object : BuildTaskWithResult<Map<String, String>> {
        // Shares the appcast task's progress tracker.
        override val progressTracker get() = this@SparkleAppCastTask.progressTracker
        override fun summarize() = "Reading $versionsFile from the site"
        // Lazy, so the site is read once, on first use by the cache key, the deltas or the build.
        override val result: Map<String, String> by lazy {
            Shell.at(Path.of(".")).use { shell ->
                val file = shell.mktmp() / versionsFile
                val url = siteBaseURL.resolve(versionsFile)
                try {
                    shell.wget(url, file)
                } catch (e: java.io.IOException) {
                    // A 404 means nothing was published yet, so there are no old releases; any
                    // other failure stops the build.
                    if ((e as? Shell.HttpException)?.statusCode == 404) return@use emptyMap()
                    throw UserError("Could not read $url: $e", e)
                }
                // Each line splits at its first space: `1.2 App-1.2.zip:F` maps `1.2` to
                // `App-1.2.zip:F`.
                file.readLines().filter { it.isNotBlank() }.associate { it.substringBefore(' ') to it.substringAfter(' ') }
            }
        }
    }

    override fun computeRealURL(url: URI, version: String): URI = url
    override fun Shell.computeDeltas(): List<AppCastRenderer.Delta> = ArrayList<AppCastRenderer.Delta>().also {
        // Deltas are generated in a scratch folder from the old releases; the list is handed to
        // the action and returned afterwards.
        Shell.at(mktmp()).use { tmp -> DeltaGenerationAction(tmp, this@SparkleAppCastTask, oldMetadataTask.result, dir(), it)() }
    }
    /**
     * The site's versions are part of the key, so publishing another release leads to a new
     * appcast.
     */
    override fun getCacheKey(): String = "$machine\n$appConfig\n${oldMetadataTask.result}"

    override fun build(shell: Shell) {
        Shell.at(shell.mkdir("appcast")).use { out ->
            out.trackProgressWith(progressTracker)
            AppCastBuildAction(out, this, out)()
            val zip = zipTask.result
            // Map plus: a version already listed is replaced by this build's zip name and
            // fingerprint.
            val versions = oldMetadataTask.result + (sparkleVersion to "${zip.fileName}:${zip.fingerprint()}")
            // Lines keep map order, with the old entries first and this release last when it is
            // new.
            out.write(versionsFile, versions.map { (v, z) -> "$v $z\n" }.joinToString(""))
        }
    }
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry / "appcast"
    override fun getPathToGet(): Path = result
}

/*
 * Reads the `app.jvm` section and copies a JDK image, the app's JARs and one launcher executable
 * per GUI or CLI entry point into a folder. The section's fields are read lazily, so a config
 * without `app.jvm` can still build the helper and report why through unavailability. cacheKey
 * checks for the JDK's JVM library and then fingerprints every input file; build does the copying
 * and writes each launcher's `.cfg`.
 */
package hydraulic.conveyor.tasks.jvm

import com.typesafe.config.Config
import dev.progress4j.api.ProgressReport
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.optBoolean
import hydraulic.conveyor.config.views.optConfig
import hydraulic.conveyor.config.views.optString
import hydraulic.conveyor.config.views.stringList
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.jvm.LauncherConfig
import hydraulic.factory.builds.TaskDependencies
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/** Lays out a JVM app from `app.jvm`: the JDK image, the app's JARs and the launchers. */
class JVMAppTaskHelper(private val appConfig: AppConfig) {
    data class EnhancedConfig(val gui: LauncherConfig, val cli: List<LauncherConfig>, val windows: Windows, val unwantedJDKFiles: List<String>) {
        data class Windows(val overrideAPPDATAEnv: Boolean)
    }

    data class Options(
        val launcherPath: Path,
        val appFilesPath: Path,
        val rootPath: Path,
        val guiLauncher: JVMLauncher,
        val cliLaunchers: List<JVMLauncher>,
        val runtimePath: Path,
    )

    /** Null when `app.jvm` is set (a missing GUI main class is reported when the app is built), else why not. */
    val unavailability: String? = if (appConfig.app.hasPath("jvm")) null else "No app.jvm section is set."
    /**
     * Lazy, so nothing under `app.jvm` is read until a member needs it; with the section missing,
     * these reads would throw.
     */
    private val jvm by lazy { appConfig.app.getConfig("jvm") }
    private val jdk by lazy { appConfig.path(jvm.getString("jdk")) }
    private val launcherExe by lazy { appConfig.path(jvm.getString("launcher")) }
    private val jars by lazy { jvm.getStringList("inputs").map { appConfig.path(it) } }

    /**
     * A null section, such as a missing `gui` block, gives a launcher config with every field
     * null.
     */
    private fun launcher(c: Config?) = LauncherConfig(c?.optString("exe-name"), c?.optString("main-class"), c?.optBoolean("console"))

    val enhancedConfig: EnhancedConfig by lazy {
        // A missing `cli` list means no CLI launchers, and the APPDATA override defaults to false.
        EnhancedConfig(launcher(jvm.optConfig("gui")), (if (jvm.hasPath("cli")) jvm.getConfigList("cli") else emptyList()).map { launcher(it) },
            EnhancedConfig.Windows(jvm.optBoolean("windows.override-appdata-env") ?: false), jvm.stringList("unwanted-jdk-files"))
    }

    /** The config, and the content hashes of the launcher, the JARs and every file of the JDK image. */
    val cacheKey: String get() {
        maybeVerifyWeHaveAJVM()
        // Sorted, so the same JDK always gives the same key whatever order the file system lists
        // it in.
        val jdkFiles = Files.walk(jdk).use { s -> s.filter { it.isRegularFile() }.sorted().toList() }
        // The data-class text of enhancedConfig puts every launcher and Windows setting into the
        // key.
        return "$enhancedConfig\n" + (listOf(launcherExe) + jars + jdkFiles).joinToString("\n") { "$it ${it.fingerprint()}" }
    }
    val dependencies: TaskDependencies get() = TaskDependencies()

    fun maybeVerifyWeHaveAJVM() {
        // Checked only when the section exists; otherwise unavailability already says why.
        if (unavailability == null)
            UserError.verify(jdk.resolve("bin/server/jvm.dll").exists(), "app.jvm.jdk must be a Windows JDK image holding bin/server/jvm.dll: $jdk")
    }

    fun build(dir: Path, options: Options, tracker: ProgressReport.Tracker) = tracker.reportIndeterminate("Copying the JDK, JARs and launchers") {
        Shell.at(dir).use { sh ->
            sh.cp(jdk, sh.mkdir(options.runtimePath))
            jars.forEach { sh.cp(it, sh.mkdir(options.appFilesPath)) }
            // Class-path entries are relative to the launcher folder: with launcher path `bin` and
            // app files `app`, `foo.jar` becomes `../app/foo.jar`.
            val classPath = jars.map { options.launcherPath.relativize(options.appFilesPath.resolve(it.name)).toString() }
            for (l in listOf(options.guiLauncher) + options.cliLaunchers) {
                val exe = sh.path(options.launcherPath.resolve(l.launcherName))
                sh.cp(launcherExe, exe)
                // Each launcher gets a config file beside it with the same base name, so
                // `tool.exe` gives `tool.cfg`; a CLI launcher with no main class uses the GUI one,
                // which must then be set.
                sh.write(exe.resolveSibling(exe.name.substringBeforeLast('.') + ".cfg"),
                    l.configText(l.jvmConfig.mainClass ?: options.guiLauncher.jvmConfig.mainClass!!, classPath))
            }
        }
    }
}

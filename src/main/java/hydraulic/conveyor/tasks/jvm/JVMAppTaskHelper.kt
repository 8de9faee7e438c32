package hydraulic.conveyor.tasks.jvm

import dev.progress4j.api.ProgressReport
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.jvm.LauncherConfig
import hydraulic.factory.builds.TaskDependencies
import java.nio.file.Path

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

    /** Null when `app.jvm` names a GUI main class, else why a JVM app can't be made. */
    val unavailability: String? = "No app.jvm.gui.main-class is set."
    val enhancedConfig: EnhancedConfig get() = TODO("issue 6")
    val cacheKey: String get() = TODO("issue 6")
    val dependencies: TaskDependencies get() = TaskDependencies()

    fun maybeVerifyWeHaveAJVM() {}

    fun build(dir: Path, options: Options, tracker: ProgressReport.Tracker): Unit = TODO("issue 6")
}

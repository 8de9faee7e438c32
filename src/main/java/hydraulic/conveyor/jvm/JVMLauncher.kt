package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine

/** One launcher's settings: `app.jvm.gui` or an entry of `app.jvm.cli`. */
data class LauncherConfig(val exeName: String?, val mainClass: String?, val console: Boolean?)

/** A launcher EXE to write, and what it starts. */
data class JVMLauncher(
    val launcherFileName: String,
    val machine: Machine,
    val jvmConfig: LauncherConfig,
    val willSign: Boolean,
    val console: Boolean,
    val overrideAPPDATAEnv: Boolean,
) {
    val launcherName: String get() = launcherFileName
    val consoleMode: Boolean get() = console

    /** The text of the `<launcher name>.cfg` that the launcher reads; [classPath] is relative to its folder. */
    fun configText(mainClass: String, classPath: List<String>) =
        "main-class=$mainClass\nclass-path=${classPath.joinToString(";")}\nconsole=$consoleMode\noverride-appdata=$overrideAPPDATAEnv\n"
}

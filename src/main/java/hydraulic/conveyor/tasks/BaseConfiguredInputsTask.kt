package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Files
import java.nio.file.Path

/** A folder holding the files and folders that `app.inputs` names. */
class BaseConfiguredInputsTask(build: ConveyorBuildContext, private val appConfig: AppConfig) : CachedBuildTask<Path>(build, 1) {
    private val inputs get() = appConfig.app.getStringList("inputs").map(appConfig::path)
    override fun getCacheKey(): String = filesKey(inputs)
    override fun build(shell: Shell) = copyInto(shell, inputs, "inputs")
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve("inputs")
}

/** Each path, with the relative path and fingerprint of every file under it. */
internal fun filesKey(paths: List<Path>): String = paths.joinToString("\n") { root ->
    UserError.verify(Files.exists(root), "$root, named in the config, does not exist.")
    Files.walk(root).use { s -> s.filter { Files.isRegularFile(it) }.sorted().toList() }
        .joinToString("") { "\n  ${root.relativize(it)} ${it.fingerprint()}" }.let { "$root$it" }
}

/** Copies files, and the contents of folders, into the folder [dest]. */
internal fun copyInto(shell: Shell, paths: List<Path>, dest: String) {
    val dir = shell.mkdir(dest)
    paths.forEach { shell.cp(it, dir) }
}

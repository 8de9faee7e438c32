package hydraulic.conveyor.tasks.electron

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import java.nio.file.Path

/** The Windows Electron runtime for the machine's CPU, with `electron.exe` renamed to the app's display name. */
class ElectronTask(build: ConveyorBuildContext, val config: ElectronConfig, private val machine: Machine, private val displayName: String) :
    CachedBuildTask<Path>(build, 1) {
    override fun getCacheKey(): String = TODO("issue 5")
    override fun build(shell: Shell): Unit = TODO("issue 5")
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve("runtime")
}

/** Runs an npm package's command from a copy installed once into the disk cache. */
class NPXRunner private constructor(private val installDir: Path) {
    companion object {
        fun <T> with(cache: DiskCache, packageSpec: String, block: NPXRunner.() -> T): T = TODO("issue 5")
    }

    /** The command line that runs [command] from the installed package. */
    fun npx(command: String): String = TODO("issue 5")
}

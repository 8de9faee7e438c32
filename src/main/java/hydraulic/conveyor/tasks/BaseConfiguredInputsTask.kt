package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import java.nio.file.Path

/** A folder holding the files and folders that `app.inputs` names. */
class BaseConfiguredInputsTask(build: ConveyorBuildContext, private val appConfig: AppConfig) : CachedBuildTask<Path>(build, 1) {
    override fun getCacheKey(): String = TODO("issue 3: inputs and their fingerprints")
    override fun build(shell: Shell): Unit = TODO("issue 3: copy app.inputs")
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve("inputs")
}

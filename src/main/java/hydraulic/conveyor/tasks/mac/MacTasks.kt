package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import java.nio.file.Path

/** The base Info.plist: identifier, name, executable, versions, minimum system, merged with `app.mac.info-plist`. */
@MacMachineScope
class SigningInfoPlistTask(build: ConveyorBuildContext, private val config: MacConfigAccess, private val cpu: CPUArchitecture) :
    CachedBuildTask<ConfigObject>(build, 1) {
    override fun getCacheKey(): String = TODO("issue 7")
    override fun build(shell: Shell): Unit = TODO("issue 7")
    override fun loadFrom(cacheEntry: Path): ConfigObject = plistToConfigValue(cacheEntry.resolve("Info.plist"))
}

/** `<display-name>.app`, with the inputs in `Contents`, its Info.plist, and signed. */
@MacMachineScope
class MacAppTask(build: ConveyorBuildContext, private val appConfig: hydraulic.conveyor.config.views.AppConfig, private val machine: dev.hydraulic.types.machines.Machine) :
    CachedBuildTask<Path>(build, 1), hydraulic.factory.tasks.Gettable {
    override fun getCacheKey(): String = TODO("issue 7")
    override fun build(shell: Shell): Unit = TODO("issue 7")
    override fun loadFrom(cacheEntry: Path): Path = TODO("issue 7")
    override fun getPathToGet(): Path = result
}

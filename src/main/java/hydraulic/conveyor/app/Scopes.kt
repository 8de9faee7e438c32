package hydraulic.conveyor.app

import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildContext

/** Marks a task made once for each Windows machine being built for. */
annotation class WindowsMachineScope

/** Marks a task made once for each Mac machine being built for. */
annotation class MacMachineScope

class ConveyorBuildContext(cache: DiskCache) : BuildContext(cache)

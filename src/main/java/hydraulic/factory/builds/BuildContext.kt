package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache

/** What every task of one build shares. */
open class BuildContext(val cache: DiskCache)

package hydraulic.conveyor.mac

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import dev.progress4j.api.ProgressReport
import java.net.URI
import java.nio.file.Path
import java.security.PrivateKey

/** Renders a Sparkle appcast RSS feed. */
class AppCastRenderer(
    private val siteConfig: Config,
    private val displayName: String,
    private val fsname: String,
    private val cpu: CPUArchitecture,
    private val signingKey: PrivateKey,
) {
    data class Delta(val url: URI, val version: String, val file: Path)

    fun addVersion(version: String, enclosureFile: Path, enclosureURL: URI, deltas: List<Delta>, tracker: ProgressReport.Tracker): Unit = TODO("issue 9")
    fun render(): String = TODO("issue 9")
}

/** Writes a delta between two versions of an app folder. */
class SparkleDeltaGenerator {
    fun createDelta(oldApp: Path, newApp: Path, delta: Path, tracker: ProgressReport.Tracker, messagePrefix: String): Unit = TODO("issue 9")
}

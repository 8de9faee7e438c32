package hydraulic.conveyor.tasks

import dev.progress4j.api.ProgressReport
import java.nio.file.Path

/** Signs the native code inside a JAR, in place. */
interface JarSigner {
    fun signJarContents(jarFile: Path, progress: ProgressReport.Tracker)
}

/** A task that may need the signing keys. */
interface CanRequireSigningKey

/** A folder holding a program, and the executables in it that can be started. */
data class ExecutableProgramDirectory<E : ExecutableProgramDirectory.EntryPoint>(val root: Path, val entryPoints: List<E>) {
    interface EntryPoint {
        val entryPointPath: Path
    }
}

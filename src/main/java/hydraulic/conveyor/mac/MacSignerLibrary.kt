package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject
import dev.progress4j.api.ProgressReport
import hydraulic.conveyor.mac.MacKeys.CodeSigningKey
import hydraulic.shell.Shell
import hydraulic.utils.text.ComparableVersion
import java.nio.file.Path

/** A way of signing Mac code. Signing happens inside a [signingContext]. */
interface MacSignerLibrary {
    fun signingContext(block: SigningContext.() -> Unit)

    interface SigningContext {
        fun signBundle(bundle: MacBundle, entitlementsPListXML: String, attrsDir: Path, progress: ProgressReport.Tracker)
        fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String)
    }
}

/** A bundle folder such as `Foo.app`. */
data class MacBundle(val directory: Path, val type: Type, val displayName: String) {
    enum class Type { APP, FRAMEWORK, PLUGIN }
}

/** Signs bundles, and the Mach-O files inside JARs, with a [MacSignerLibrary]. */
class MacSignerWrapper(private val library: MacSignerLibrary) {
    fun signBundle(path: Path, entitlementsPListXML: String, attrsDir: Path, progress: ProgressReport.Tracker): Unit = TODO("issue 8")
    fun signJarContents(jarFile: Path, entitlementsPListXML: String, bundleId: String, progress: ProgressReport.Tracker): Unit = TODO("issue 8")
}

class RCodeSignException(message: String, val log: String) : Exception(message)

class ZSignMacSignerImpl(private val key: CodeSigningKey, private val minimumSystemVersion: ComparableVersion) : MacSignerLibrary {
    override fun signingContext(block: MacSignerLibrary.SigningContext.() -> Unit): Unit = TODO("issue 8")
}

class RCodeSignMacSignerImpl(private val key: CodeSigningKey) : MacSignerLibrary {
    override fun signingContext(block: MacSignerLibrary.SigningContext.() -> Unit): Unit = TODO("issue 8")
}

/** Runs [block], then puts back the file modes that the bundle's files had before it. */
fun retainBundlePermissions(bundle: MacBundle, progress: ProgressReport.Tracker, block: () -> Unit): Unit = TODO("issue 8")

/** Runs a user's signing script with `$NAME` substitutions; a failure is a UserError. */
fun runExternalMacSigningCommand(shell: Shell, command: String, config: ConfigObject, substitutions: Map<String, String>, progressMessage: String): Unit = TODO("issue 8")

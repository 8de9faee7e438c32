package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject
import dev.progress4j.api.ProgressReport
import hydraulic.conveyor.mac.MacKeys.CodeSigningKey
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import hydraulic.utils.text.ComparableVersion
import java.nio.ByteBuffer
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.util.Base64
import kotlin.io.path.*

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
    fun signBundle(path: Path, entitlementsPListXML: String, attrsDir: Path, progress: ProgressReport.Tracker) {
        val type = mapOf("app" to MacBundle.Type.APP, "framework" to MacBundle.Type.FRAMEWORK)[path.extension] ?: MacBundle.Type.PLUGIN
        library.signingContext { signBundle(MacBundle(path, type, path.nameWithoutExtension), entitlementsPListXML, attrsDir, progress) }
    }

    fun signJarContents(jarFile: Path, entitlementsPListXML: String, bundleId: String, progress: ProgressReport.Tracker) = FileSystems.newFileSystem(jarFile).use { jar ->
        val machOs = Files.walk(jar.getPath("/")).use { s -> s.filter { it.isRegularFile() && isMachO(it) }.toList() }
        if (machOs.isNotEmpty()) Shell.at(Path.of(".")).use { shell ->
            val tmp = shell.mktmp()
            library.signingContext {
                for (entry in machOs) {
                    val file = entry.copyTo(tmp / entry.name, REPLACE_EXISTING)
                    signFile(file, entitlementsPListXML, bundleId, "$jarFile!$entry")
                    file.copyTo(entry, REPLACE_EXISTING)
                }
            }
        }
    }

    /** A fat Mach-O's CAFEBABE is told from a class file's by its small arch count. */
    private fun isMachO(p: Path) = ByteBuffer.wrap(p.inputStream().use { it.readNBytes(8) }.copyOf(8)).run {
        val magic = int.toLong() and 0xFFFFFFFF
        magic in listOf(0xFEEDFACE, 0xFEEDFACF, 0xCEFAEDFE, 0xCFFAEDFE) || magic == 0xCAFEBABE && int < 45
    }
}

class RCodeSignException(message: String, val log: String) : Exception(message)

/** Signs in place by the [command] made from the quoted key, certificate, entitlements, target and identifier (null for bundles). */
private fun toolContext(key: CodeSigningKey, block: MacSignerLibrary.SigningContext.() -> Unit, command: (List<String>, String?) -> String) =
    Shell.at(Path.of(".")).use { shell ->
        val dir = shell.mktmp()
        fun q(s: Any) = "'" + s.toString().replace("'", "'\\''") + "'"
        fun pem(type: String, der: ByteArray) = q(Files.createTempFile(dir, null, ".pem").apply {
            writeText("-----BEGIN $type-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END $type-----\n")
        })
        val files = listOf(pem("PRIVATE KEY", key.privateKey.encoded), pem("CERTIFICATE", key.certificate.encoded))
        fun sign(xml: String, id: String?, target: Path) {
            val entitlements = Files.createTempFile(dir, null, ".plist").apply { writeText(xml) }
            shell(command(files + q(entitlements) + q(target.toAbsolutePath()), id?.let { q(it) }))
        }
        object : MacSignerLibrary.SigningContext {
            override fun signBundle(bundle: MacBundle, entitlementsPListXML: String, attrsDir: Path, progress: ProgressReport.Tracker) =
                retainBundlePermissions(bundle, progress) { sign(entitlementsPListXML, null, bundle.directory) }

            override fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String) = sign(entitlementsPListXML, binaryID, machO)
        }.block()
    }

class ZSignMacSignerImpl(private val key: CodeSigningKey, private val minimumSystemVersion: ComparableVersion) : MacSignerLibrary {
    override fun signingContext(block: MacSignerLibrary.SigningContext.() -> Unit) = try {
        toolContext(key, block) { (k, c, e, t), id -> "zsign -k $k -c $c -e $e ${id?.let { "-b $it" } ?: ""} $t" }
    } catch (e: SubprocessFailed) {
        throw UserError("Signing with zsign failed: ${e.output}")
    }
}

class RCodeSignMacSignerImpl(private val key: CodeSigningKey) : MacSignerLibrary {
    override fun signingContext(block: MacSignerLibrary.SigningContext.() -> Unit) = try {
        toolContext(key, block) { (k, c, e, t), id ->
            "rcodesign sign --pem-file $k --pem-file $c --entitlements-xml-file $e ${id?.let { "--binary-identifier $it" } ?: ""} $t"
        }
    } catch (e: SubprocessFailed) {
        throw RCodeSignException(e.message!!, e.output)
    }
}

/** Runs [block], then puts back the file modes that the bundle's files had before it. */
fun retainBundlePermissions(bundle: MacBundle, progress: ProgressReport.Tracker, block: () -> Unit) {
    val modes = Files.walk(bundle.directory).use { s -> s.filter { !it.isSymbolicLink() }.toList() }.associateWith { it.getPosixFilePermissions() }
    block()
    for ((path, mode) in modes) if (path.exists()) path.setPosixFilePermissions(mode)
}

/** Runs a user's signing script with `$NAME` substitutions, each a double-quoted value; a failure is a UserError. */
fun runExternalMacSigningCommand(shell: Shell, command: String, config: ConfigObject, substitutions: Map<String, String>, progressMessage: String): Unit =
    shell.progressTracker.reportIndeterminate(progressMessage) {
        try {
            shell(substitutions.entries.fold(command) { c, (k, v) -> c.replace("$$k", "\"$v\"") } + " >log:info 2>log:error")
        } catch (e: SubprocessFailed) {
            throw UserError("A Mac signing script (app.mac.sign.scripts) failed: ${e.message}")
        }
    }

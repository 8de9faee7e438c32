package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject
import dev.progress4j.api.ProgressReport
import hydraulic.conveyor.mac.MacKeys.CodeSigningKey
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import hydraulic.utils.text.ComparableVersion
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.util.Base64
import kotlin.io.path.*
import org.tinylog.kotlin.Logger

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
        val type = when (path.extension) {
            "app" -> MacBundle.Type.APP
            "framework" -> MacBundle.Type.FRAMEWORK
            else -> MacBundle.Type.PLUGIN
        }
        val bundle = MacBundle(path, type, path.nameWithoutExtension)
        library.signingContext { signBundle(bundle, entitlementsPListXML, attrsDir, progress) }
    }

    fun signJarContents(jarFile: Path, entitlementsPListXML: String, bundleId: String, progress: ProgressReport.Tracker) {
        FileSystems.newFileSystem(jarFile).use { jar ->
            val machOs = Files.walk(jar.getPath("/")).use { s -> s.filter { it.isRegularFile() && isMachO(it) }.toList() }
            if (machOs.isEmpty()) return
            val tmp = createTempDirectory("macho")
            try {
                progress.reportIndeterminate("Signing native code in ${jarFile.fileName}") {
                    library.signingContext {
                        for (entry in machOs) {
                            val file = entry.copyTo(tmp.resolve(entry.name), REPLACE_EXISTING)
                            signFile(file, entitlementsPListXML, bundleId, "$jarFile!$entry")
                            file.copyTo(entry, REPLACE_EXISTING)
                        }
                    }
                }
            } finally {
                tmp.toFile().deleteRecursively()
            }
        }
    }

    /** Thin, fat and 64-bit Mach-O magics; a fat file's CAFEBABE is told from a class file's by its small arch count. */
    private fun isMachO(p: Path): Boolean {
        val b = p.inputStream().use { it.readNBytes(8) }
        if (b.size < 8) return false
        fun int(at: Int) = (0..3).fold(0L) { acc, i -> acc shl 8 or (b[at + i].toLong() and 0xFF) }
        return when (int(0)) {
            0xFEEDFACEL, 0xFEEDFACFL, 0xCEFAEDFEL, 0xCFFAEDFEL -> true
            0xCAFEBABEL, 0xCAFEBABFL -> int(4) < 45
            else -> false
        }
    }
}

class RCodeSignException(message: String, val log: String) : Exception(message)

/** Signs by running a tool from the PATH, with the key, certificate and entitlements in temporary files. */
abstract class MacSigningTool(private val key: CodeSigningKey) : MacSignerLibrary {
    /** The command line that signs [target] in place; [identifier] is null for a bundle. */
    protected abstract fun command(keyFile: String, certFile: String, entitlements: String, identifier: String?, target: String): String

    /** Runs [commandLine]; a failure becomes the exception this tool's callers expect. */
    protected abstract fun run(shell: Shell, commandLine: String)

    protected fun q(s: Any) = "'" + s.toString().replace("'", "'\\''") + "'"

    override fun signingContext(block: MacSignerLibrary.SigningContext.() -> Unit) = Shell.at(Path.of(".")).use { shell ->
        val dir = shell.mktmp()
        fun pem(name: String, type: String, der: ByteArray) = dir.resolve(name).apply {
            writeText("-----BEGIN $type-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END $type-----\n")
        }.toString()
        val keyFile = pem("key.pem", "PRIVATE KEY", key.privateKey.encoded)
        val certFile = pem("cert.pem", "CERTIFICATE", key.certificate.encoded)
        fun sign(xml: String, identifier: String?, target: Path) {
            val entitlements = Files.createTempFile(dir, "entitlements", ".plist").apply { writeText(xml) }
            run(shell, command(q(keyFile), q(certFile), q(entitlements), identifier?.let { q(it) }, q(target.toAbsolutePath())))
        }
        object : MacSignerLibrary.SigningContext {
            override fun signBundle(bundle: MacBundle, entitlementsPListXML: String, attrsDir: Path, progress: ProgressReport.Tracker) =
                retainBundlePermissions(bundle, progress) { sign(entitlementsPListXML, null, bundle.directory) }

            override fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String) {
                Logger.debug { "Signing $traceId" }
                sign(entitlementsPListXML, binaryID, machO)
            }
        }.block()
    }
}

class ZSignMacSignerImpl(key: CodeSigningKey, private val minimumSystemVersion: ComparableVersion) : MacSigningTool(key) {
    override fun command(keyFile: String, certFile: String, entitlements: String, identifier: String?, target: String) =
        "zsign -k $keyFile -c $certFile -e $entitlements ${identifier?.let { "-b $it " } ?: ""}$target"

    override fun run(shell: Shell, commandLine: String) {
        try {
            shell(commandLine)
        } catch (e: SubprocessFailed) {
            throw UserError("Signing with zsign failed (exit code ${e.exitCode}):\n${e.output.trim()}")
        }
    }
}

class RCodeSignMacSignerImpl(key: CodeSigningKey) : MacSigningTool(key) {
    override fun command(keyFile: String, certFile: String, entitlements: String, identifier: String?, target: String) =
        "rcodesign sign --pem-file $keyFile --pem-file $certFile --code-signature-flags runtime " +
            "--entitlements-xml-file $entitlements ${identifier?.let { "--binary-identifier $it " } ?: ""}$target"

    override fun run(shell: Shell, commandLine: String) {
        try {
            shell(commandLine)
        } catch (e: SubprocessFailed) {
            throw RCodeSignException("rcodesign failed with exit code ${e.exitCode}", e.output)
        }
    }
}

/** Runs [block], then puts back the file modes that the bundle's files had before it. */
fun retainBundlePermissions(bundle: MacBundle, progress: ProgressReport.Tracker, block: () -> Unit) {
    val modes = Files.walk(bundle.directory).use { s -> s.filter { !it.isSymbolicLink() }.toList() }.associateWith { it.getPosixFilePermissions() }
    block()
    for ((path, mode) in modes) if (path.exists()) path.setPosixFilePermissions(mode)
}

/** Runs a user's signing script with `$NAME` substitutions (each a double-quoted value); a failure is a UserError. */
fun runExternalMacSigningCommand(shell: Shell, command: String, config: ConfigObject, substitutions: Map<String, String>, progressMessage: String) {
    val commandLine = substitutions.entries.fold(command) { c, (name, value) -> c.replace("$$name", "\"$value\"") }
    shell.progressTracker.reportIndeterminate(progressMessage) {
        try {
            shell("$commandLine >log:info 2>log:error")
        } catch (e: SubprocessFailed) {
            throw UserError("A Mac signing script from app.mac.sign.scripts failed: ${e.message}")
        }
    }
}

package hydraulic.conveyor.win.signing

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask
import hydraulic.diskcache.DiskCache
import java.nio.file.Path
import java.security.KeyPair
import java.security.Provider
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal
import kotlin.io.path.extension

interface WindowsSigner {
    val willSign: Boolean
    fun sign(file: Path)
    fun fileIsAlreadySignedByUs(signable: Path): Boolean

    /** Whether the file is of a type Authenticode signing applies to. */
    fun isSignable(file: Path): Boolean = file.extension.lowercase() in setOf("exe", "dll", "sys", "ocx", "msi", "ps1", "cab", "cat")
}

class WindowsSignerFactory(private val appConfig: AppConfig, private val keys: WindowsKeys) {
    fun getSigner(rootCertificatesTask: WindowsRootCertificatesTask?, cache: DiskCache): WindowsSigner = if (appConfig.windows!!.signingRequested) TODO("issue 4")
        else object : WindowsSigner { override val willSign = false; override fun sign(file: Path) {}; override fun toString() = "Not signing."
            override fun fileIsAlreadySignedByUs(signable: Path) = false }
}

class WindowsKeys(appConfig: AppConfig) {
    class SigningKey(
        val certificates: List<X509Certificate>,
        val keyPair: KeyPair,
        val signatureProvider: Provider?,
    ) {
        val principal: X500Principal get() = certificates.first().subjectX500Principal
        val certificatesFingerprint: String get() = TODO("issue 4")
    }

    val signingKey: SigningKey? = null
}

class UnableToBuildCertPathException(message: String, cause: Throwable? = null) : Exception(message, cause)

class WindowsCertificatePathVerifier(private val roots: Path) {
    fun buildPath(chain: List<Certificate>): List<Certificate> = TODO("issue 4")
}

fun tsaFor(appConfig: AppConfig): String = TODO("issue 4")

/*
 * Picks the Windows code signer and loads what it needs. WindowsSignerFactory returns a
 * script-driven signer when signing scripts are configured. Otherwise it returns the internal
 * signer, which gets a path verifier only when a root-certificates task exists. WindowsKeys reads
 * the key and certificate chain from PEM files once, when it is constructed.
 * WindowsCertificatePathVerifier rereads its root bundle on every call to check that a chain
 * reaches a trusted root.
 */
package hydraulic.conveyor.win.signing

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.optString
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask
import hydraulic.diskcache.DiskCache
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.security.KeyPair
import java.security.MessageDigest
import java.security.Provider
import java.security.cert.*
import javax.security.auth.x500.X500Principal
import kotlin.io.path.extension
import kotlin.io.path.inputStream
import kotlin.io.path.reader
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter

/**
 * isSignable decides by file extension alone, lowercased first, so a file named Setup.EXE counts
 * as signable.
 */
interface WindowsSigner {
    val willSign: Boolean
    fun sign(file: Path)
    fun fileIsAlreadySignedByUs(signable: Path): Boolean

    /** Whether the file is of a type Authenticode signing applies to. */
    fun isSignable(file: Path): Boolean = file.extension.lowercase() in setOf("exe", "dll", "sys", "ocx", "msi", "ps1", "cab", "cat")
}

class WindowsSignerFactory(private val appConfig: AppConfig, private val keys: WindowsKeys) {
    fun getSigner(rootCertificatesTask: WindowsRootCertificatesTask?, cache: DiskCache): WindowsSigner {
        // Requires the windows section of the config; without it this line throws
        // NullPointerException.
        val windows = appConfig.windows!!
        // When scripts are set, the root certificates task is never consulted.
        windows.signingScripts?.let { return ExternalWindowsSigner(keys, it, cache) }
        val verifier = rootCertificatesTask?.let { WindowsCertificatePathVerifier(it.result) }
        // Timestamped signatures are costly to remake, so they are kept longer.
        return InternalWindowsSigner(keys, appConfig, verifier, cache, 10.0)
    }
}

/** Key and chain from the PEM files `app.windows.signing-key` and `app.windows.certificate`. */
class WindowsKeys(appConfig: AppConfig) {
    class SigningKey(
        val certificates: List<X509Certificate>,
        val keyPair: KeyPair,
        val signatureProvider: Provider?,
    ) {
        /**
         * The first certificate is taken as the signer, so the chain file must list the leaf
         * certificate first.
         */
        val principal: X500Principal get() = certificates.first().subjectX500Principal
        /**
         * SHA-256 over each certificate's DER encoding in list order, recomputed on every read;
         * reordering the chain changes the result.
         */
        val certificatesFingerprint: String get() = MessageDigest.getInstance("SHA-256").let { md ->
            certificates.forEach { md.update(it.encoded) }
            md.digest().toHexString()
        }
    }

    /**
     * Runs once at construction, so a bad key or chain fails as soon as WindowsKeys is made; the
     * value is null when no signing key is set.
     */
    val signingKey: SigningKey? = run {
        val keyFile = appConfig.app.optString("windows.signing-key") ?: return@run null
        val certFile = UserError.verifyNotNull(appConfig.app.optString("windows.certificate"), "app.windows.certificate is not set.")
        try {
            val certs = readCertificates(appConfig.path(certFile))
            UserError.verify(certs.isNotEmpty(), "No certificates found in $certFile.")
            val converter = JcaPEMKeyConverter()
            // Only the first PEM object is read, either a traditional key pair or an unencrypted
            // PKCS#8 key; an empty file or any other object, such as an encrypted key, ends in
            // UserError.
            val private = PEMParser(appConfig.path(keyFile).reader()).use { p ->
                when (val o = p.readObject()) {
                    is PEMKeyPair -> converter.getKeyPair(o).private
                    is PrivateKeyInfo -> converter.getPrivateKey(o)
                    else -> throw UserError("$keyFile holds no plain PEM private key.")
                }
            }
            // The public half comes from the first certificate, not from the key file.
            SigningKey(certs, KeyPair(certs.first().publicKey, private), null)
        } catch (e: java.io.IOException) {
            throw UserError("Could not read the Windows signing key: ${e.message}", e)
        }
    }
}

internal fun readCertificates(pem: Path): List<X509Certificate> = pem.inputStream().use {
    CertificateFactory.getInstance("X.509").generateCertificates(it).map { c -> c as X509Certificate }
}

class UnableToBuildCertPathException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Builds certificate paths to the trusted roots held in the PEM bundle [roots]. */
class WindowsCertificatePathVerifier(private val roots: Path) {
    /** The path from the chain's first certificate up to, but not including, a trusted root. */
    fun buildPath(chain: List<Certificate>): List<Certificate> {
        // The roots file is reread on every call.
        val anchors = readCertificates(roots).map { TrustAnchor(it, null) }.toSet()
        // The target is the chain's first certificate; the other certificates serve only as
        // candidate intermediates through the store added below.
        val params = PKIXBuilderParameters(anchors, X509CertSelector().apply { certificate = chain.first() as X509Certificate })
        // No CRL or OCSP lookups are made, so building a path needs no network.
        params.isRevocationEnabled = false
        params.addCertStore(CertStore.getInstance("Collection", CollectionCertStoreParameters(chain)))
        return try {
            CertPathBuilder.getInstance("PKIX").build(params).certPath.certificates
        } catch (e: CertPathBuilderException) {
            throw UnableToBuildCertPathException("No path to a trusted root", e)
        }
    }
}

/**
 * Falls back to a fixed public timestamping server when none is configured.
 */
fun tsaFor(appConfig: AppConfig): String = appConfig.app.optString("windows.timestamping-server") ?: "http://timestamp.digicert.com"

/*
 * Signs Windows PE files in-process with JSign's AuthenticodeSigner, which is built lazily from
 * the configured signing key and optionally re-pathed through a certificate verifier. Each
 * signature's CMS data is cached on disk. The cache key combines the file digest, the eviction
 * multiplier and this object's description, so unchanged files reuse earlier signatures. Failures
 * from malformed URLs, PKCS#11 errors or I/O problems become UserErrors. When signing isn't
 * requested, signing calls do nothing.
 */
package hydraulic.conveyor.win.signing

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.diskcache.DiskCache
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.utils.error.UserError
import java.io.IOException
import java.net.MalformedURLException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.Certificate
import kotlin.io.path.name
import kotlin.system.measureTimeMillis
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import org.bouncycastle.cms.CMSSignedData
import org.tinylog.kotlin.Logger

/** Class that wraps JSign, along with Windows specific logic. */
class InternalWindowsSigner(
    private val keys: WindowsKeys,
    appConfig: AppConfig,
    verifier: WindowsCertificatePathVerifier? = null,
    private val cache: DiskCache,
    private val signatureEvictionMultiplier: Double
) : WindowsSigner {
    private val programName = appConfig.displayName
    val tsa: String by lazy { tsaFor(appConfig) }
    /**
     * This is only read when signer is non-null (through toString), which implies that signingKey
     * was present.
     */
    private val certificatesFingerprint: String by lazy {
        keys.signingKey!!.certificatesFingerprint
    }

    override fun fileIsAlreadySignedByUs(signable: Path): Boolean = fileIsAlreadySignedByUs(keys, signable)

    /**
     * This is null when Windows signing isn't requested or no signing key is configured; willSign
     * and both sign methods depend on it.
     */
    private val signer: AuthenticodeSigner? by lazy {
        val windowsConfig = appConfig.windows
        if (windowsConfig?.signingRequested != true) return@lazy null

        keys.signingKey?.let {
            val chain = it.certificates

            // For the case where a custom signing certificate intermediary can't be trusted, allow users to not verify path
            val certificateChain = if (verifier != null) {
                val message = "Could not build a certificate path between your certificate and the Windows certificate roots. You can disable this check by setting `app.windows.verify-certificate-chain` to `false`."
                // UnableToBuildCertPathException becomes a UserError explaining how to disable the
                // check, while any other failure propagates unchanged.
                val path = try { verifier.buildPath(chain) } catch (e: Throwable) {
                    when (e) {
                        is UserError -> throw e
                        is UnableToBuildCertPathException -> throw UserError(message, e)
                        else -> throw e
                    }
                }
                if (path != chain)
                    Logger.debug("Repathed Windows signing certificates differ from user-supplied certificates:\n${path.joinToLines()}")
                // If the built path has more certificates than the supplied chain, the built path
                // is used; otherwise the supplied chain is kept (for example, supplied 3 and built
                // 2 keeps the supplied 3).
                if (path.size > chain.size) {
                    Logger.info("User has supplied a longer cert chain than appears to be needed so it's probably cross-signed; delegating to their wisdom and judgement.")
                    path
                } else {
                    chain
                }
            } else {
                chain
            }

            // Timestamping is always enabled against the configured TSA with 10 retries, and the
            // app's display name is set as the program name.
            CachingAuthenticodeSigner(certificateChain.toTypedArray(), it.keyPair.private)
                .withSignatureProvider(it.signatureProvider)
                .withProgramName(programName)
                .withTimestamping(true)
                .withTimestampingAuthority(tsa)
                .withTimestampingRetries(10)
        }
    }

    override val willSign: Boolean
        get() = signer != null

    override fun sign(file: Path) {
        Logger.debug { "Signing $file with $this" }
        // The wrapper gives JSign the bare file name for its messages, and signatures are not
        // forced to replace existing ones.
        sign(LabelledSignable(Signable.of(file.toFile()), file.name), replace = false)
    }

    fun sign(signable: Signable, replace: Boolean) {
        if (signer == null) return
        // withSignaturesReplaced is applied only when replace is true; otherwise the lazily built
        // signer is used as it is.
        val s = if (replace) signer!!.withSignaturesReplaced(true) else signer!!
        try {
            val elapsed = measureTimeMillis {
                // use closes the signable after signing, including when signing fails.
                signable.use {
                    s.sign(it)
                }
            }
            Logger.trace { "Signing took $elapsed ms" }
            // If one signature takes more than 5000 ms, a single warning is shown that points at
            // the TSA or HSM.
            if (elapsed > 5000L) {
                PrintUtils.warnOnce("HSM or timestamping server $tsa is extremely slow (took >5 seconds to sign). Try setting a different TSA in app.windows.timestamping-server.")
            }
        } catch (e: IllegalArgumentException) {
            // A malformed URL, such as a bad timestamping server setting, is surfaced as a
            // UserError. Any other is rethrown.
            if (e.cause is MalformedURLException) throw UserError(e.cause!!)
            throw e
        } catch (e: java.security.ProviderException) {
            // A PKCS#11 failure while talking to the HSM isn't recovered from; the user is told what happened.
            val cause = e.cause
            // The cause is matched by its class name rather than by an is check.
            if (cause != null && cause::class.java.name == "sun.security.pkcs11.wrapper.PKCS11Exception") {
                Logger.error(e)
                throw UserError("HSM communication error: ${cause.message}")
            } else {
                throw e
            }
        } catch (e: Exception) {
            // Any I/O failure in the cause chain is reported as a user error that may go away on retry.
            var x: Throwable? = e
            // For example, a RuntimeException whose cause is a SocketTimeoutException becomes the
            // retry-later UserError.
            while (x != null) {
                if (x is IOException) {
                    throw UserError("I/O Error while trying to sign. Please try again later.", e)
                }
                x = x.cause
            }
            throw e
        }
    }

    override fun toString(): String {
        return when {
            signer == null -> "Signing not requested for Windows."
            else -> """
            Cert chain fingerprint: $certificatesFingerprint
            TSA: $tsa
        """.trimIndent()
        }
    }

    /**
     * Only createSignedData is overridden, so JSign's normal signing flow picks up cached CMS data
     * whenever the digest and signer setup match.
     */
    private inner class CachingAuthenticodeSigner(chain: Array<out Certificate>, privateKey: PrivateKey) :
        AuthenticodeSigner(chain, privateKey) {

        /** Creates a PKCS #7 SignedData object containing a signature over `file`, cached on disk. */
        override fun createSignedData(file: Signable): CMSSignedData {
            // The digest is the SHA-256 of the signable as computed by JSign. Percent signs in the
            // file name are doubled so that format fills only the final %s, which receives this
            // signer's toString.
            val hash = file.computeDigest(MessageDigest.getInstance("SHA-256")).toHexString()
            // The eviction multiplier and the signer description (cert fingerprint and TSA) are
            // part of the key. Changing either forces a fresh signature. The signer's toString
            // describes the signing setup (certificate chain and TSA).
            val cacheKey = """
                # CMS Signed Data for PE file ${file.toString().replace("%", "%%")}
                
                Hash: $hash
                Eviction multiplier: $signatureEvictionMultiplier
                %s
            """.trimIndent().format(this@InternalWindowsSigner)
            // On a miss, the real signature is computed and written as signature.cms into the new
            // entry directory, and the multiplier is handed back to the cache for that entry.
            val cachedSignature = cache.get(cacheKey) {
                val cmsSignedData = super.createSignedData(file)
                val cmsPath = it.resolve("signature.cms")
                Files.write(cmsPath, cmsSignedData.encoded)
                DiskCache.EntryComputationResult(signatureEvictionMultiplier)
            }

            // Both cache hits and fresh computations are read back from the entry's signature.cms,
            // and the entry is closed after parsing.
            cachedSignature.use {
                val p = it.directory.resolve("signature.cms")
                return Files.newInputStream(p).use {
                    CMSSignedData(it)
                }
            }
        }
    }
}

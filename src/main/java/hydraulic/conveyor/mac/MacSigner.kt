/*
 * Picks a Mac signing backend and runs jar and bundle signing through it. User scripts, when
 * configured, are used directly. Otherwise signing happens only when the app targets Mac, signing
 * is requested and a code signing key exists, using zsign if configured or rcodesign with a zsign
 * retry. Each backend sits in a MacSignerWrapper that is built lazily on first use, so the key and
 * plist values are read only when signing actually runs.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.Config

import dev.progress4j.api.ProgressReport

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.JarSigner
import hydraulic.factory.builds.Summarizable
import hydraulic.utils.error.UserError
import hydraulic.utils.text.ComparableVersion

import java.io.IOException
import java.nio.file.Path

import org.tinylog.kotlin.Logger

// Signs Mac bundles and the binaries inside JARs, using zsign, rcodesign (falling back to zsign) or
// user-provided signing scripts.
class MacSigner(
    appConfig: AppConfig,
    private val keys: MacKeys,
    private val signingPlist: Config
) : Summarizable, JarSigner {
    private val signingRequested = appConfig.mac?.signingRequested ?: false
    private val willSign = appConfig.targetingMac && signingRequested
    private val isSelfSigned = appConfig.mac?.isSelfSigned() ?: false
    private val signingScripts = appConfig.mac?.sign?.scripts

    private val entitlementsPlist = appConfig.mac?.entitlementsPlist

    /**
     * Read lazily, so a plist without CFBundleIdentifier fails only once signing needs it.
     */
    private val bundleId: String by lazy { signingPlist.getString("CFBundleIdentifier") }

    private val useZSign = appConfig.useZSign
    private val useExternalSigning = appConfig.mac?.isExternallySigned() ?: false

    /**
     * Does nothing when signing isn't wanted or there is no key, which is what lets the key!! in
     * the lazy wrappers hold.
     */
    private fun signWithRightImplementation(body: (MacSignerWrapper.() -> Unit)) {
        if (willSign && keys.codeSigningKey != null) {
            if (useZSign) {
                zSign.body()
            } else {
                try {
                    rCodeSign.body()
                } catch (e: RCodeSignException) {
                    // On an RCodeSignException the same body is rerun with zsign. Telemetry is
                    // sent only after that retry succeeds, because a zsign failure escapes first.
                    Logger.error(e, "Failed to sign with rcodesign, trying again with zsign")
                    zSign.body()
                    ConveyorApplication.app.submitAsTelemetry("Failed to sign app with rcodesign but zsign worked.\n\n${e.stackTraceToString()}\n\n# Log\n\n${e.log}",
                        "New macOS code signing implementation failure")
                } catch (e: IOException) {
                    // Only IOExceptions from rcodesign reach here. Those from zsign, including the
                    // retry, are not converted to UserError.
                    throw UserError(e)
                }
            }
        }
    }


    override fun summarize(): String {
        // The Library line prefers zsign, then scripts, then rcodesign. %s takes the scripts
        // description only for external signing, and the last trim drops the line that is
        // otherwise left blank.
        return if (willSign) {
            """
            Available: ${keys.canNotarizeQuick || isSelfSigned}
            Self-signing: ${isSelfSigned}
            With key: ${keys.codeSigningKey?.summarize() ?: "<none>"}
            Library: ${if(useZSign) "zsign" else if (useExternalSigning) "<user provided scripts>" else "rcodesign"}
            %s
        """.trimIndent().format(if (useExternalSigning) signingScripts.toString() else "").trim()
        } else {
            "Signing not requested."
        }
    }

    /**
     * LSMinimumSystemVersion is parsed as a comparable version, e.g. 11.0, and passed to zsign.
     */
    private val zSign: MacSignerWrapper by lazy {
        MacSignerWrapper(ZSignMacSignerImpl(
            keys.codeSigningKey!!,
            ComparableVersion(signingPlist.getString("LSMinimumSystemVersion"))))
    }
    private val rCodeSign: MacSignerWrapper by lazy {
        MacSignerWrapper(RCodeSignMacSignerImpl(keys.codeSigningKey!!))
    }
    private val externalSign: MacSignerWrapper by lazy {
        MacSignerWrapper(ExternalMacSignerImpl(signingScripts!!))
    }

    override fun signJarContents(jarFile: Path, progress: ProgressReport.Tracker) {
        // The script path checks neither willSign nor the key; it needs only a binary script.
        if (useExternalSigning) {
            if (signingScripts!!.binary != null)
                externalSign.signJarContents(jarFile, entitlementsPlist!!, bundleId, progress)
            else
                PrintUtils.warnOnce("No script for signing macOS binaries specified (app.mac.sign.scripts.binary). Binaries found inside JAR files won't be signed individually. Make sure your app signing script can handle this.")
        } else
            signWithRightImplementation {
                signJarContents(jarFile, entitlementsPlist!!, bundleId, progress)
            }
    }

    /**
     * External scripts sign the bundle directly, while the other backends go through the willSign
     * and key check.
     */
    fun signBundle(path: Path, attrsDir: Path, progress: ProgressReport.Tracker) {
        if (useExternalSigning) {
            externalSign.signBundle(path, entitlementsPlist!!, attrsDir, progress)
        } else
            signWithRightImplementation {
                signBundle(path, entitlementsPlist!!, attrsDir, progress)
            }
    }
}

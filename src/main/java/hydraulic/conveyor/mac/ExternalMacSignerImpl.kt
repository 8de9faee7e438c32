/*
 * Signs Mac bundles and embedded Mach-O files by running shell commands from the signing scripts
 * config. Both paths end in runSigner, which writes the entitlements XML to a temporary
 * entitlements.plist and then passes the command, config.obj and a substitution map to
 * runExternalMacSigningCommand.
 */
package hydraulic.conveyor.mac

import dev.progress4j.api.ProgressReport

import hydraulic.conveyor.config.views.MacConfig
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Path

// Signs using scripts provided by the user in the config (app.mac.sign.scripts). The bundle or file to sign
// and the written-out entitlements file are handed to the script as substitutions.
class ExternalMacSignerImpl(private val config: MacConfig.SigningScripts) : MacSignerLibrary,
    MacSignerLibrary.SigningContext {

    /**
     * The object is its own context, so the block runs directly with no setup or teardown around
     * it.
     */
    override fun signingContext(block: MacSignerLibrary.SigningContext.() -> Unit) = this.block()

    override fun signBundle(
        bundle: MacBundle,
        entitlementsPListXML: String,
        attrsDir: Path,
        progress: ProgressReport.Tracker
    ) {
        // Bundles need only the app script; if it is missing, signing fails with this message
        // before any command runs.
        val signingCommand = UserError.verifyNotNull(
            config.app,
            "No script for signing Mac apps specified (app.mac.sign.scripts.app) but a bundle needs to be signed."
        )

        retainBundlePermissions(bundle, progress) {
            runSigner(entitlementsPListXML, signingCommand,
                mapOf("BUNDLE" to bundle.directory.toAbsolutePath().toString()),
                "Signing ${bundle.type.name.lowercase()} bundle ${bundle.displayName}",
                progress)
        }
    }

    /**
     * binaryID must be non-null here because it becomes the IDENTIFIER substitution. No tracker is
     * passed, so the script runs without progress reporting.
     */
    override fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String) {
        val signingCommand = UserError.verifyNotNull(
            config.binary,
            "No script for signing Mac binaries specified (app.mac.sign.scripts.binary) but an embedded Mach-O file needs to be signed."
        )
        runSigner(entitlementsPListXML, signingCommand,
            mapOf(
                "FILE" to machO.toAbsolutePath().toString(),
                "IDENTIFIER" to binaryID!!
            ),
            "Executing signing script", null)
    }

    private fun runSigner(entitlementsPListXML: String, appSigningCommand: String, substitutions: Map<String, String>, progressMessage: String, tracker: ProgressReport.Tracker?) {
        Shell.at(Path.of(".")).use { shell ->
            tracker?.also { shell.trackProgressWith(it) }
            // The path is made absolute inside the cd block so that it stays valid once the block
            // has finished.
            val entitlements = shell.cd(shell.mktmp()) {
                val entitlementsFile = shell.path("entitlements.plist").toAbsolutePath()
                shell.write(entitlementsFile, entitlementsPListXML)
                entitlementsFile
            }
            // Map addition puts ENTITLEMENTS last, so it overrides any key of the same name from
            // the caller.
            runExternalMacSigningCommand(shell, appSigningCommand, config.obj, substitutions + mapOf("ENTITLEMENTS" to entitlements.toString()), progressMessage)
        }
    }

}

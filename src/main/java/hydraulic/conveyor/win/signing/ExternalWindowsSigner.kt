/*
 * Signs Windows files by running user-supplied shell commands taken from the signing-scripts
 * config. Each command has its placeholder replaced by the target's quoted absolute path and is
 * run from the current directory. A command that fails is turned into a UserError carrying the
 * subprocess failure message.
 */
package hydraulic.conveyor.win.signing

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.diskcache.DiskCache
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import java.nio.file.Path
import org.tinylog.kotlin.Logger

class ExternalWindowsSigner(private val keys: WindowsKeys, private val config: WindowsConfig.SigningScripts, private val cache: DiskCache) : WindowsSigner {
    override fun fileIsAlreadySignedByUs(signable: Path): Boolean = fileIsAlreadySignedByUs(keys, signable)

    override val willSign: Boolean = true

    fun signMSIX(file: Path) {
        Logger.debug { "Signing $file with user provided script" }
        // Assumes an MSIX script is configured; its placeholder is $MSIX.
        val msix = config.msix!!
        runSigner(file, msix, "MSIX")
    }

    override fun sign(file: Path) {
        val binary = config.binary
        // Without a binary script, individual files are left unsigned and the user is warned once.
        if (binary == null) {
            PrintUtils.warnOnce("No script for signing Windows binaries specified (app.windows.sign.scripts.binary). Binaries won't be signed individually. Make sure your MSIX signing script can handle this.")
        } else {
            runSigner(file, binary, "FILE")
        }
    }

    private fun runSigner(file: Path, script: String, pathVar: String) {
        val s = script
            .replace("$" + pathVar, "\"" + file.toAbsolutePath() + "\"")
        Shell.at(Path.of(".")).use { shell ->
            try {
                shell(s + " >log:info 2>log:error >System.out 2>System.out")
            } catch (e: SubprocessFailed) {
                throw UserError(e.message!!)
            }
        }
    }

    override fun toString(): String {
        return "Signing via user provided scripts:\n$config"
    }
}

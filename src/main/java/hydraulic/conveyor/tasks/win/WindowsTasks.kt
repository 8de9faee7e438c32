/*
 * Cached Windows tasks that each turn part of the config into one file or folder: the icon, the
 * extra files and a root certificate bundle. Each task keys its cache on the paths and
 * fingerprints of what it reads, builds into its shell folder and returns that file or folder
 * inside the cache entry.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.optString
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Path
import java.security.KeyStore
import java.util.Base64

/** An `.ico` made from the PNGs of `app.icons`. */
class WindowsIconTask(build: ConveyorBuildContext, private val appConfig: AppConfig) : CachedBuildTask<Path>(build, 1) {
    private val pngs get() = appConfig.app.getStringList("icons").map(appConfig::path)
    /**
     * The key holds paths and content fingerprints, so editing a PNG makes a new icon.
     */
    override fun getCacheKey(): String = hydraulic.conveyor.tasks.filesKey(pngs)
    override fun build(shell: Shell) = writeIco(pngs, shell.path("app.ico"))
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve("app.ico")
}

/** A folder of the extra files that `app.windows.extras` lists; empty when none. */
class WindowsPackageExtrasTask(build: ConveyorBuildContext, private val appConfig: AppConfig) : CachedBuildTask<Path>(build, 1) {
    private val extras get() = appConfig.app.getStringList("windows.extras").map(appConfig::path)
    /**
     * With no extras, an empty `extras` folder is still made.
     */
    override fun getCacheKey(): String = hydraulic.conveyor.tasks.filesKey(extras)
    override fun build(shell: Shell) = hydraulic.conveyor.tasks.copyInto(shell, extras, "extras")
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve("extras")
}

/** The trusted root certificates as a PEM bundle: `app.windows.root-certificates`, else the JDK's trust store. */
class WindowsRootCertificatesTask(build: ConveyorBuildContext, private val appConfig: AppConfig) : CachedBuildTask<Path>(build, 1) {
    private val configured = appConfig.app.optString("windows.root-certificates")?.let { appConfig.path(it) }
    /**
     * The JDK's own trust store is the fallback when no file is configured.
     */
    private val source = configured ?: Path.of(System.getProperty("java.home"), "lib", "security", "cacerts")

    /**
     * The key holds the source and its fingerprint, so a changed store or file gives a new bundle.
     */
    override fun getCacheKey(): String = "$source ${source.fingerprint()}"

    override fun build(shell: Shell) {
        // A configured file is copied as it is, with no conversion to PEM.
        if (configured != null) return shell.cp(configured, "roots.pem")
        val store = KeyStore.getInstance(source.toFile(), null as CharArray?)
        // Aliases without a certificate are skipped; each certificate is DER-encoded as Base64 in
        // 64-character lines between PEM markers.
        val pem = store.aliases().toList().mapNotNull { store.getCertificate(it) }.joinToString("") {
            "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(it.encoded) + "\n-----END CERTIFICATE-----\n"
        }
        shell.write("roots.pem", pem)
    }

    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve("roots.pem")
}

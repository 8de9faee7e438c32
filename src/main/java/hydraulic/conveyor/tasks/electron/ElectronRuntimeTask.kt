/*
 * Downloads a Windows Electron runtime into the task cache, and installs npm packages once so that
 * their commands can be run. ElectronTask builds its download URL from the config and the
 * machine's CPU, keys the cache on that URL plus the display name, and after a build hands back
 * the `runtime` folder of the cached entry. NPXRunner.with installs a package into a disk-cache
 * entry keyed by its spec, then runs the block against that folder. Inside the block, npx turns a
 * command into a call of the package's binary under `node_modules/.bin`.
 */
package hydraulic.conveyor.tasks.electron

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** The Windows Electron runtime for the machine's CPU, with `electron.exe` renamed to the app's display name. */
class ElectronTask(build: ConveyorBuildContext, val config: ElectronConfig, private val machine: Machine, private val displayName: String) :
    CachedBuildTask<Path>(build, 1) {
    /**
     * Example: site `S/` and version V on an AArch64 machine give
     * `S/vV/electron-vV-win32-arm64.zip`; any other CPU gets the x64 build.
     */
    private val url get() = config.downloadSite.trimEnd('/') + "/v${config.version}/electron-v${config.version}-win32-" +
            (if (machine.cpu == CPUArchitecture.AARCH64) "arm64" else "x64") + ".zip"

    /**
     * The display name is in the key because it decides the name of the renamed executable.
     */
    override fun getCacheKey(): String = "$url\n$displayName"

    override fun build(shell: Shell) {
        val zip = shell.path("electron.zip")
        try {
            shell.wget(URI(url), zip)
        } catch (e: Shell.HttpException) {
            throw UserError("Could not download Electron ${config.version} from $url (${e.statusCode}). Check app.electron.version and app.electron.download-site.", e)
        }
        shell.unzip(zip, shell.path("runtime"))
        // The zip is removed, so only the unpacked runtime stays in the cache entry.
        shell.rm(zip)
        shell.mv("runtime/electron.exe", "runtime/$displayName.exe")
    }

    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve("runtime")
}

/** Runs an npm package's command from a copy installed once into the disk cache. */
class NPXRunner private constructor(private val installDir: Path) {
    companion object {
        /**
         * The install runs only when the cache has no entry for this spec; the entry is closed
         * once the block returns.
         */
        fun <T> with(cache: DiskCache, packageSpec: String, block: NPXRunner.() -> T): T =
            cache.get("npm install $packageSpec") { dir ->
                Shell.at(dir).use { it("npm install --prefix . '$packageSpec' >log:info") }
                null
            }.use { NPXRunner(it.directory).block() }
    }

    /** The command line that runs [command] (a package name, then its arguments) from the installed package. */
    fun npx(command: String): String {
        val pkg = command.substringBefore(' ')
        val bin = Json.parseToJsonElement(installDir.resolve("node_modules/$pkg/package.json").readText()).jsonObject["bin"]
        // When `bin` is an object, its first key is the command; otherwise the command is the
        // package name without any scope, so `@s/tool` gives `tool`.
        val name = (bin as? JsonObject)?.keys?.first() ?: pkg.substringAfter('/')
        // Example: `@s/tool --flag` with a string `bin` gives the quoted `.bin/tool` path followed
        // by `--flag`; a command with no space gets no arguments.
        return "'${installDir.resolve("node_modules/.bin/$name")}' ${command.substringAfter(' ', "")}"
    }
}

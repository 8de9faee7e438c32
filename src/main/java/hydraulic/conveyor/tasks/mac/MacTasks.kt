/*
 * Builds a signed macOS `.app` bundle from the configured inputs. SigningInfoPlistTask writes a
 * base Info.plist merged with the user's settings and reads it back as config. MacAppTask copies
 * the inputs into `Contents` and writes the Info.plist from InfoPlistTask. It then signs the JARs
 * inside and the whole bundle, using the signing plist. Each sub-task is a cached task whose
 * result is fetched while the bundle is built.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.optString
import hydraulic.conveyor.mac.ConfigAsPList
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacSigner
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

/**
 * The base Info.plist: identifier, name, executable, versions, minimum system, merged with `app.mac.info-plist`.
 * The executable is the input named after `fsname`; `LSMinimumSystemVersion` is `app.mac.minimum-system-version`,
 * default 11.0, the first macOS that runs on Apple silicon.
 */
@MacMachineScope
class SigningInfoPlistTask(build: ConveyorBuildContext, private val config: MacConfigAccess, private val cpu: CPUArchitecture) :
    CachedBuildTask<ConfigObject>(build, 1) {
    /**
     * The whole config's text is the key, so any config change rebuilds the plist.
     */
    override fun getCacheKey(): String = config.toString()
    override fun build(shell: Shell) {
        val app = config.appConfig
        val base = ConfigFactory.parseMap(mapOf(
            "CFBundleIdentifier" to app.rdnsName,
            "CFBundleName" to app.displayName,
            "CFBundleExecutable" to app.fsname,
            "CFBundlePackageType" to "APPL",
            "CFBundleInfoDictionaryVersion" to "6.0",
            "CFBundleShortVersionString" to app.version,
            "CFBundleVersion" to app.version,
            "LSMinimumSystemVersion" to (app.app.optString("mac.minimum-system-version") ?: "11.0"),
        ))
        // Keys in `app.mac.info-plist` win; the base keys fill only what it leaves out.
        val plist = app.app.getObject("mac.info-plist").withFallback(base)
        shell.write("Info.plist", ConfigAsPList.asApplePList(plist, 4))
    }
    /**
     * Reading the written file back gives the plist as it was stored, with typed values.
     */
    override fun loadFrom(cacheEntry: Path): ConfigObject = plistToConfigValue(cacheEntry.resolve("Info.plist"))
}

/** `<display-name>.app`, with the inputs in `Contents`, its Info.plist, and signed. */
@MacMachineScope
class MacAppTask(build: ConveyorBuildContext, private val appConfig: AppConfig, private val machine: Machine) :
    CachedBuildTask<Path>(build, 1), Gettable {
    private val inputs = BaseConfiguredInputsTask(build, appConfig)
    private val config = MacConfigAccess(appConfig)
    private val keys = MacKeys(appConfig)
    /**
     * The signing plist feeds both the final Info.plist and the signer.
     */
    private val signingPlist = SigningInfoPlistTask(build, config, machine.cpu)
    private val infoPlist = InfoPlistTask(build, config, keys, machine.cpu, signingPlist)
    private val bundleName = "${appConfig.displayName}.app"

    override fun getCacheKey(): String = "$machine\n$appConfig"

    /** Top-level executable files of the inputs go to `MacOS`, everything else to `Resources`. */
    override fun build(shell: Shell) {
        val contents = shell.mkdir("$bundleName/Contents")
        for (input in shell.ls(inputs.result)) {
            // Example: an executable file `tool` goes to `Contents/MacOS/tool`, while a folder or
            // a plain `readme.txt` goes to `Resources`.
            val dest = if (input.isRegularFile() && Files.isExecutable(input)) "MacOS" else "Resources"
            shell.cp(input, shell.mkdir(contents.resolve(dest)).resolve(input.fileName.toString()))
        }
        shell.write(contents.resolve("Info.plist"), ConfigAsPList.asApplePList(infoPlist.result, 4))
        // The signer gets the signing plist, not the final Info.plist from InfoPlistTask.
        val signer = MacSigner(appConfig, keys, signingPlist.result.toConfig())
        // JARs under `Contents` have their native code signed first, so the bundle signature is
        // made over the changed JARs.
        shell.cd(contents) { shell.find("**.jar") }.forEach { signer.signJarContents(it, progressTracker) }
        signer.signBundle(shell.path(bundleName), shell.mktmp(), progressTracker)
    }

    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve(bundleName)
    override fun getPathToGet(): Path = result
}

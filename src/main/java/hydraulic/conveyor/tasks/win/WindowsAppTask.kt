/*
 * Builds the Windows app directory for one machine and caches it. It fills the directory from JVM,
 * Electron or plain native inputs, and picks them in that order. Then it edits each entry EXE's PE
 * subsystem flag, embedded manifest and icon, and copies in the icon and the package extras. After
 * that it signs every signable file and writes entrypoints.json. The build runs inside the cache
 * entry's app directory, so the JSON lands beside it with paths relative to app, and loadFrom
 * turns those back into absolute paths. ExeSet sorts the cached entry points into start menu,
 * system path and internal-only groups.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.electron.moveOrBuildASAR
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.NoRSRCSectionException
import hydraulic.conveyor.win.PEResourceEditor
import hydraulic.conveyor.win.signing.WindowsSignerFactory
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import kotlin.io.path.Path
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.relativeTo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import net.jsign.pe.PEFile
import net.jsign.pe.Subsystem

import org.tinylog.kotlin.Logger.debug
import org.tinylog.kotlin.Logger.error

/**
 * Electron and root-certificate tasks are optional and may be null. The JVM helper is always
 * injected, and whether it is used is decided by its unavailability.
 */
@WindowsMachineScope
class WindowsAppTask(
    private val build : ConveyorBuildContext,

    private val machine: Machine,

    appConfig : AppConfig,

    private val windowsIcon: WindowsIconTask,
    private val windowsConfig: WindowsConfig,

    private val jvmHelper: JVMAppTaskHelper,
    private val baseConfiguredInputs : BaseConfiguredInputsTask,
    private val packageExtras: WindowsPackageExtrasTask,

    @OptionalDependency private var rootCertificatesTask: WindowsRootCertificatesTask?,

    private val signerFactory: WindowsSignerFactory,

    @OptionalDependency private var electron: ElectronTask?,

    private val msixPackageIdentity: MSIXPackageIdentity,

    ) : CachedBuildTask<ExecutableProgramDirectory<WindowsAppTask.WindowsEntryPoint>>(build, 17), Gettable, CanRequireSigningKey {

    /**
     * Constructing this task for a non-Windows machine throws IllegalArgumentException.
     */
    init {
        require(machine.os == OperatingSystems.Windows)
    }

    private val fsname = appConfig.fsname
    private val appDisplayName = appConfig.displayName
    private val blockStart = windowsConfig.updates?.blockStart
    private val overrideIcon = windowsConfig.overrideIcon

    /**
     * Lazy, so the signer is created only when the cache key or build first needs it.
     */
    private val signer by lazy { signerFactory.getSigner(rootCertificatesTask, cache) }
    /**
     * Lazy because ExeSet reads result, which exists only after the task has built or loaded from
     * cache.
     */
    val exes by lazy { ExeSet() }

    /**
     * A JVM app takes priority over Electron in build, in the cache key and in the bin/app path
     * layout.
     */
    val isJVMApp get() = jvmHelper.unavailability == null
    private val isElectronApp get() = electron != null

    /**
     * Adds the JVM helper's dependencies only for JVM apps, because plus with null adds nothing.
     */
    override val taskDependencies: TaskDependencies
        get() = super.taskDependencies + if (isJVMApp) jvmHelper.dependencies else null

    /**
     * JVM apps keep launchers in bin and files in app, while other apps use the directory root for
     * both.
     */
    private val launcherPath get() = Path("bin").takeIf { isJVMApp } ?: Path(".")
    private val appFilesPath get() = Path("app").takeIf { isJVMApp } ?: Path(".")

    /**
     * All three sets hold root-relative strings sorted by their natural order. The start menu set
     * always has exactly one element, and single throws if the result has no primary or more than
     * one.
     */
    inner class ExeSet {
        // These sets contain strings like bin\MyApp.exe
        val startMenuEntryPoints = sortedSetOf(result.entryPoints.single { it.primaryGUIEntryPoint }.entryPointPath.relativeTo(result.root).toString())
        // Non-primary entries are split by addedToSystemPath, so every entry point falls into
        // exactly one of the three sets.
        val entryPointsToAddToSystemPath = result.entryPoints.filterNot { it.primaryGUIEntryPoint }
            .filter { it.addedToSystemPath }
            .map { it.entryPointPath.relativeTo(result.root).toString() }.toSortedSet()
        val entryPointsInternalOnly = result.entryPoints.filterNot { it.primaryGUIEntryPoint }
            .filterNot { it.addedToSystemPath }
            .map { it.entryPointPath.relativeTo(result.root).toString() }.toSortedSet()
    }

    /**
     * The text is passed through format afterwards, so any % in names is doubled first. For
     * example, fsname 50%off becomes 50%%off and renders back as 50%off. The three %s slots take
     * the signer, the manifest rendered with the MSIX identity if signing, and the JVM, Electron
     * or empty key.
     */
    override fun getCacheKey() = """
            Editing the EXE to produce a ${if (windowsConfig.console == null) "cli-autodetected" else if (windowsConfig.console == true) "console mode" else "GUI"} Windows app.
            
            FS Name: ${fsname.replace("%", "%%")}
            Display name: ${appDisplayName.replace("%", "%%")}
            Block start? ${blockStart ?: "<not set>"}
            Override icon: $overrideIcon

            ## Signing            
            
            %s
            
            ## Manifest
            
            %s
            
            ## ${if (isJVMApp) "JVM" else if (isElectronApp) "Electron" else "Native"}
            
            %s            
        """.trimIndent().format(
        signer,
        getRenderedEXEManifest(signer.willSign, fsname),
        if (isJVMApp) jvmHelper.cacheKey else if (isElectronApp) electron!!.config.toString() else "",
    )

    /**
     * Entry point paths are relative to the app directory when stored in entrypoints.json, and
     * absolute after loadFrom.
     */
    @Serializable
    data class WindowsEntryPoint(
        @Serializable(with = PathAsStringSerializer::class) override val entryPointPath: Path,
        val consoleMode: Boolean?,                      // if null, no change to PE header is required
        val primaryGUIEntryPoint: Boolean,              // true for the one most likely to be the right thing to open (used in start menu items)
        val addedToSystemPath: Boolean                  // true if this entry should be added to the system path
    ) : ExecutableProgramDirectory.EntryPoint {
        // For example, bin\App.exe with consoleMode false and both flags set renders as
        // bin\App.exe [console=false] (primary) (added to system path).
        override fun toString(): String {
            return buildString {
                append(entryPointPath)
                if (consoleMode != null)
                    append(" [console=${consoleMode}]")
                if (primaryGUIEntryPoint)
                    append(" (primary)")
                if (addedToSystemPath)
                    append(" (added to system path)")
            }
        }
    }

    /**
     * Stores a Path as its toString form, and reads it back with Path.of on the current
     * filesystem.
     */
    object PathAsStringSerializer : KSerializer<Path> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Path", PrimitiveKind.STRING)
        override fun serialize(encoder: Encoder, value: Path) = encoder.encodeString(value.toString())
        override fun deserialize(decoder: Decoder): Path = Path.of(decoder.decodeString())
    }

    /**
     * Mirrors build: the JSON sits in the cache entry root and the files sit under app.
     */
    override fun loadFrom(cacheEntry: Path): ExecutableProgramDirectory<WindowsEntryPoint> {
        val cacheFile = cacheEntry.resolve("entrypoints.json")
        val entryPointsJson = cacheFile.readText()
        val root = cacheEntry.resolve("app")
        return ExecutableProgramDirectory(
            root,
            Json.decodeFromString<List<WindowsEntryPoint>>(entryPointsJson).map {
                // Turns each stored relative path into an absolute one under the cached app
                // directory.
                it.copy(entryPointPath = root.resolve(it.entryPointPath))
            }
        )
    }

    override fun getPathToGet(): Path = result.root

    /**
     * Order matters here. EXEs are edited before signing, and extras are copied before signing so
     * they are signed too. The JSON is written last, and it lists only entry points, not the
     * extras.
     */
    override fun build(shell: Shell) {
        jvmHelper.maybeVerifyWeHaveAJVM()
        shell.cd("app")
        // Each branch leaves files in the current app directory and returns entry points relative
        // to it.
        val entryPointsToGen: List<WindowsEntryPoint> = when {
            isJVMApp -> populateJVMApp(shell)
            isElectronApp -> populateElectronApp(shell)
            else -> {
                // Just a normal app - copy the inputs.
                shell.cp(baseConfiguredInputs.result, ".")
                val console = windowsConfig.console
                // Only EXEs at the top level of the inputs are considered here, not those in
                // subdirectories.
                val foundExes = shell.ls("*.exe").sorted()
                UserError.verify(foundExes.isNotEmpty(), "No EXE files were found in the root of the Windows inputs.")
                val canonical = fsname + ".exe"
                val solo = foundExes.singleOrNull()
                // For example, with fsname my-app and inputs helper.exe and my-app.exe, my-app.exe
                // becomes primary. A lone EXE is primary whatever its name. Native entries are
                // never added to the system path, so the non-primary ones end up internal-only.
                UserError.verify(solo != null || foundExes.any { it.name == canonical }, "When there is more than one EXE you must name one $canonical to disambiguate the primary entry point:\n${foundExes.bulletedList { it.name }}")
                foundExes.map { WindowsEntryPoint(it.fileName, console, solo == it || it.name == canonical, false) }
            }
        }

        UserError.verify(entryPointsToGen.isNotEmpty(), "No Windows executables were found in the inputs.")
        // Exactly one entry point must be primary, because ExeSet and the start menu depend on it.
        check(entryPointsToGen.count { it.primaryGUIEntryPoint } == 1)       // there can only be one

        debug { "Entry point EXEs:\n"+entryPointsToGen.bulletedList() }

        for (entryPointToGen in entryPointsToGen) {
            // Resolves each relative entry point path against the app directory.
            val exePath = shell.div(shell.dir(), entryPointToGen.entryPointPath)
            val suffix = exePath.extension.lowercase()
            require(suffix == "exe")
            // The channel is opened read-write because the subsystem patch and the resource editor
            // both rewrite the EXE in place.
            FileChannel.open(exePath, StandardOpenOption.READ, StandardOpenOption.WRITE).use {
                val filename = entryPointToGen.entryPointPath.name
                // The per-EXE manifest never carries the MSIX element, and its identity comes from
                // this EXE's own file name.
                val manifest = getRenderedEXEManifest(false, filename)

                // A null consoleMode leaves the header untouched. This call sits outside the try,
                // so its failures abort the build instead of becoming a warning.
                if (entryPointToGen.consoleMode != null) modifySubsystemID(it, entryPointToGen.consoleMode)

                try {
                    debug { "Embedding icon and manifest into $filename:\n$manifest" }
                    embedIconsAndManifest(it, manifest)
                } catch (e: NoRSRCSectionException) {
                    // Use a manifest file instead.
                    debug { "Unable to embed icon/manifest directly due to lack of pre-existing .rsrc section, writing manifest to separate file." }
                    // For example, bin\App.exe gets bin\App.exe.manifest. The icon is not embedded
                    // in this case.
                    val manifestFile = exePath.resolveSibling(exePath.name + ".manifest")
                    shell.write(manifestFile, manifest)
                } catch(e: Exception) {
                    // Any other failure only warns once and logs, so the build continues with the
                    // EXE unmodified by the failed step.
                    PrintUtils.warnOnce("Could not enhance ${exePath.fileName}. ${e.message}")
                    error(e, "Could not embed icons/manifest or flip subsystem ID for  ${exePath.fileName}")
                }
            }
        }

        // The icon goes to app\app.ico for JVM apps and to .\app.ico otherwise.
        shell.cp(windowsIcon.result, "$appFilesPath/app.ico")

        // Copied before signing so that these files get signed too.
        shell.cp(packageExtras.result, ".")

        // Signing walks the whole app directory, so this covers launchers, extras and runtime
        // files alike.
        signAllCodeFiles(shell)

        // Dump the entrypoints.json
        shell.write("../entrypoints.json", Json.encodeToString<List<WindowsEntryPoint>>(entryPointsToGen))
    }

    /**
     * Every EXE found at any depth is added to the system path. Only the one named after the
     * display name is primary, and only it gets the configured console mode, while the rest keep
     * their headers.
     */
    private fun populateElectronApp(shell: Shell): List<WindowsEntryPoint> {
        check(isElectronApp)
        val e = electron!!

        // Copy in the standard Electron runtime.
        shell.cp(e.result, shell.dir())

        // Copy in our files to the right place.
        shell.cp(baseConfiguredInputs.result, shell.mkdir("resources/app"))

        // Do asar processing if enabled
        shell.moveOrBuildASAR(build, e.config, "resources")

        // Work out which of the EXE files is the primary.
        val primaryEntryPoint = shell.path("$appDisplayName.exe")
        val entryPoints = ArrayList<WindowsEntryPoint>()
        // Paths are kept relative to the app directory so they stay valid after the cache entry
        // moves.
        shell.find("**.exe").forEach {
            val relative = it.relativeTo(shell.dir())
            // The primary is matched by absolute path equality, so the name must match exactly the
            // path shell.path gives for displayName.exe.
            val isPrimary = it.toAbsolutePath() == primaryEntryPoint
            entryPoints += WindowsEntryPoint(
                entryPointPath = relative,
                consoleMode = if (isPrimary) windowsConfig.console else null,
                primaryGUIEntryPoint = isPrimary,
                addedToSystemPath = true
            )
        }
        return entryPoints
    }

    private fun signAllCodeFiles(shell: Shell) {
        // With no signing configured, every file is left unsigned and no progress is reported.
        if (!signer.willSign) return

        val files = findAllCodeFiles(shell.dir())
        // Files this signer already signed are skipped, so they are not signed a second time.
        ProgressGenerators.withProgress(files, progressTracker, ProgressReport.createIndeterminate("Signing")).forEach { file ->
            if (!signer.fileIsAlreadySignedByUs(file)) {
                signer.sign(file)
            } else {
                debug { "Skipping signing of ${file.name} because it's already signed by us." }
            }
        }
    }

    /**
     * The walk stream is closed by use. Sorting fixes the signing and progress order.
     */
    private fun findAllCodeFiles(base: Path): List<Path> {
        Files.walk(base).use { files ->
            return files
                .filter { signer.isSignable(it) }
                .toList()
                .sorted()
        }
    }

    /**
     * The two insertion points are plain XML comments in the configured manifest. If either one is
     * absent, its replace does nothing.
     */
    private fun getRenderedEXEManifest(addMSIXIdentity: Boolean, exeName: String): String {
        val rawEXEManifest = windowsConfig.manifests.exe.content
        val codePage = windowsConfig.manifests.exe.codePage
        // host leaves the code page comment in place. Any other value is inserted as
        // activeCodePage, with a warning unless it is UTF-8.
        val manifestWithCodePage = if (codePage != "host") {
            if (codePage != "UTF-8") {
                PrintUtils.printWarning("Code page '$codePage' is only supported on Windows 11.")
            }
            rawEXEManifest.replace("<!-- Code page insertion point -->", "<ws3:activeCodePage>$codePage</ws3:activeCodePage>")
        } else {
            // Don't add anything, we use the host default.
            rawEXEManifest
        }
        val identityInsertionPoint = "<!-- identity insertion point -->"
        // The assembly identity name comes from both the EXE name and the MSIX application id. A
        // different name is therefore passed per EXE in build, and fsname is passed in the cache
        // key.
        val identity = MSIXPackageIdentity.exeNameToAppId(exeName, msixPackageIdentity.applicationId)
        // The msix element ties the EXE to the package publisher and name, and it is appended only
        // when addMSIXIdentity is true.
        val identityBlock = """
            <assemblyIdentity name="$identity" version="${windowsConfig.manifests.msix.versionQuad}" type="win32"/>
        """.trimIndent() + if (addMSIXIdentity) {
            """
  <msix xmlns="urn:schemas-microsoft-com:msix.v1" publisher="${msixPackageIdentity.publisher}" packageName="${msixPackageIdentity.identityName}" applicationId="$identity"/>"""
        }
        else {
            ""
        }
        return manifestWithCodePage.replace(identityInsertionPoint, identityBlock)
    }

    /**
     * The manifest is always replaced. The icon is replaced only when the EXE has none or
     * overrideIcon is set, and the Version resource is always removed.
     */
    private fun embedIconsAndManifest(file: FileChannel, exeManifest: String) {
        val icon = windowsIcon.result
        check(icon.toString().lowercase().endsWith(".ico"))

        val editor = PEResourceEditor.loadFrom(file)
        editor.setManifest(exeManifest)

        if (editor.icons.isEmpty() || windowsConfig.overrideIcon) {
            debug("First icon ID is ${editor.firstIconID}")
            editor.setIcons(listOf(ByteBuffer.wrap(Files.readAllBytes(icon))))
        }

        // Get rid of the version info.
        editor.removeResource("Version")
        // Writes the edited resources back through the same channel that the caller opened
        // read-write.
        editor.saveTo(file)
    }

    /**
     * The current subsystem is read with jsign, and the raw header is written only when it
     * differs, so EXEs that already match are not touched.
     */
    private fun modifySubsystemID(file: FileChannel, console: Boolean) {
        val pe = PEFile(file)
        val newSubsystem = if (console) Subsystem.WINDOWS_CUI else Subsystem.WINDOWS_GUI
        if (pe.subsystem != newSubsystem) {
            debug { "Changing subsystem ID to ${if (console) "console" else "GUI"}" }
            // The code maps console to 3 and GUI to 2, matching the WINDOWS_CUI and WINDOWS_GUI
            // choice above.
            val subsystemID: Short = if (console) 3 else 2
            val mem = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(subsystemID).flip()
            // 92 is the offset of the subsystem ID from the start of the PE header.
            val offset: Long = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).also { file.read(it, 0x3CL) }.getInt(0) + 92L
            file.write(mem, offset)
        }
    }

    /**
     * For example, tool becomes tool.exe, while Tool.EXE is left as is because the check ignores
     * case.
     */
    private fun ensureExeSuffix(str: String): String = if (!str.lowercase().endsWith(".exe")) "$str.exe" else str

    private fun populateJVMApp(shell: Shell): List<WindowsEntryPoint> {
        val cfg = jvmHelper.enhancedConfig

        // The GUI launcher name defaults to the display name. The GUI launcher defaults to GUI
        // mode, and CLI launchers below default to console mode, unless set per launcher or in the
        // Windows config.
        val guiExeName = ensureExeSuffix(cfg.gui.exeName ?: "$appDisplayName.exe")
        val guiLauncher = JVMLauncher(guiExeName, machine, cfg.gui, signer.willSign, console = cfg.gui.console ?: windowsConfig.console ?: false, overrideAPPDATAEnv = cfg.windows.overrideAPPDATAEnv)
        val primaryGUIEntryPoint = guiLauncher.launcherName

        val cliLaunchers = cfg.cli.map { launcher ->
            guiLauncher.copy(
                launcherFileName = ensureExeSuffix(launcher.exeName!!),
                jvmConfig = launcher,
                console = launcher.console ?: windowsConfig.console ?: true,
            )
        }

        // The launchers go to bin and the app files to app, because this path only runs for JVM
        // apps.
        val options = JVMAppTaskHelper.Options(
            launcherPath,
            appFilesPath,
            Path("."), guiLauncher,
            cliLaunchers,
            Path("."),
        )

        // This check runs before the generic GUI check so that CLI-only apps with blockStart get
        // the more specific message.
        if (guiLauncher.jvmConfig.mainClass == null) {
            if (blockStart == true)
                throw UserError("""Windows CLI applications cannot use aggressive updates. Windows doesn't check for updates during the CLI launch code path. Try setting `app.windows.updates` to `background` or `manual`.""")
        }
        UserError.verifyNotNull(guiLauncher.jvmConfig.mainClass, "Your application must have a GUI entry point for Windows. If your app is CLI only, try setting its entry point as the GUI entry point anyway.")

        // Go adjust the config and JVM core.
        jvmHelper.build(shell.dir(), options, progressTracker)

        // jvmHelper.build has already laid out the runtime under runtimePath, and this relocation
        // depends on it.
        val jvmDllDir = shell.div(shell.dir(), options.runtimePath)
        val binDir = shell.div(jvmDllDir, "bin")
        val serverJvm = shell.div(shell.div(binDir, "server"), "jvm.dll")
        val clientJvm = shell.div(binDir, "jvm.dll")

        // Move bin\server\jvm.dll up to bin\jvm.dll.
        Files.move(serverJvm, clientJvm)
        // Remove bin/server if it is now empty.
        if (serverJvm.parent.listDirectoryEntries().isEmpty()) {
            // The server directory is deleted only when jvm.dll was its only entry.
            Files.delete(serverJvm.parent)
        }

        // Remove unneeded JDK files.
        val unneededJDKFiles = jvmHelper.enhancedConfig.unwantedJDKFiles
        // Each unwanted file is removed only if present, so missing ones are skipped without
        // error.
        unneededJDKFiles.forEach {
            if (shell.exists(it)) {
                debug { "Removing unwanted JDK file $it" }
                shell.rm(it)
            }
        }

        // Put together a list of the entry points for the Windows Start menu.
        val primaryGUIEntryPointSpec = WindowsEntryPoint(shell.div(launcherPath, primaryGUIEntryPoint), guiLauncher.consoleMode, true, true)
        // The launcher entries keep their console modes. Both the GUI and CLI launchers are added
        // to the system path.
        val cliLaunchersSpec = options.cliLaunchers.map { WindowsEntryPoint(shell.div(options.launcherPath, it.launcherName), it.consoleMode, false, true) }

        // Any other EXE in the tree, such as ones shipped with the JVM, is recorded with no header
        // change and no start menu entry, but still goes on the system path.
        val extraEntries = shell.find("**.exe")
            .filter { it != shell.div(shell.dir(), primaryGUIEntryPointSpec.entryPointPath) && !cliLaunchersSpec.any { cli -> it == shell.div(shell.dir(), cli.entryPointPath) } }
            .map { WindowsEntryPoint(shell.dir().relativize(it), null, false, true) }

        if (extraEntries.isNotEmpty()) {
            debug("Extra entry points:\n"+extraEntries.bulletedList())
        }

        // The primary comes first, then the CLI launchers, then the extra EXEs.
        return listOf(primaryGUIEntryPointSpec) + cliLaunchersSpec + extraEntries
    }
}

/*
 * Prepares the app directory of an Electron build through the shell. A prebuilt app.asar is moved
 * up into the base directory. Otherwise dev dependencies may be pruned with npm, and an archive is
 * packed with the @electron/asar tool run through NPXRunner. Before packing, npm-linked
 * dependencies and any symbolic links under the app directory are checked, and finding symlinks in
 * the file walk cancels archive generation with a warning. The source app directory is removed
 * once the moved archive leaves it empty, or after a successful pack.
 */
package hydraulic.conveyor.tasks.electron

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.factory.builds.BuildContext
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError

import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.relativeTo

import org.tinylog.kotlin.Logger

fun Shell.moveOrBuildASAR(buildContext: BuildContext, config: ElectronConfig, baseDirectory: String) {
	val appDir = path("${baseDirectory}/app")
	val asarFile = appDir / "app.asar"
	if (asarFile.isRegularFile()) {
		// The app already ships a prebuilt ASAR, so just move it (and its unpacked part) into place.
		mv(asarFile, baseDirectory)
		val asarUnpackedDir = appDir / "app.asar.unpacked"
		if (asarUnpackedDir.isDirectory()) {
			mv(asarUnpackedDir, "$baseDirectory/app.asar.unpacked")
		}
		// The directory is removed only when nothing besides the moved archive was in it, so any
		// loose app files stay.
		if (ls(appDir).isEmpty())
			rm(appDir)
	} else {
		if (!config.prune && config.asar == null) {
			Logger.debug("Pruning and ASAR building are disabled.")
			return
		}
		val nodeModules = appDir / "node_modules"
		if (nodeModules.isDirectory()) {
			try {
				checkForModuleSymlinks(appDir)
			} catch (e: Exception) {
				PrintUtils.printWarning("Unable to check node_modules for symlink nodes: ${e.message}")
			}
			if (config.prune) {
				progressTracker.reportIndeterminate("Pruning dev only nodes") {
					cd(appDir) {
						try {
							invoke("npm prune --install-links --omit=dev >log:info")
						} catch (e: SubprocessFailed) {
							throw UserError(e.message ?: "Failed to prune dev nodes.")
						}
					}
				}
			}
		}
		// This runs even when only pruning is enabled. A true result skips packing and leaves
		// appDir in place.
		if (checkForSymlinks(appDir)) return
		// With pruning on but no asar config, the build stops here and the app stays an unpacked
		// directory.
		val asarConfig = config.asar ?: return
		NPXRunner.with(buildContext.cache, "@electron/asar@${asarConfig.version}") {
			val arguments = mutableListOf<String>()
			asarConfig.ordering?.let { arguments += "'--ordering=${it.toAbsolutePath()}'" }
			if (asarConfig.unpack.isNotEmpty()) {
				arguments += "--unpack"
				// Several patterns become one brace glob, e.g. unpack ["*.node", "*.dll"] gives
				// '{*.node,*.dll}', while a single pattern is passed as is.
				val pattern = if (asarConfig.unpack.size == 1) {
					asarConfig.unpack.single()
				} else {
					"{${asarConfig.unpack.joinToString(",")}}"
				}
				arguments += "'$pattern'"
			}
			if (asarConfig.unpackDir.isNotEmpty()) {
				arguments += "--unpack-dir"
				val pattern = if (asarConfig.unpackDir.size == 1) {
					asarConfig.unpackDir.single()
				} else {
					"{${asarConfig.unpackDir.joinToString(",")}}"
				}
				arguments += "'$pattern'"
			}
			val args = arguments.joinToString(" ")
			progressTracker.reportIndeterminate("Generating app.asar") {
				try {
					invoke(npx("@electron/asar p $args '$appDir' '${baseDirectory}/app.asar'"))
					Logger.info { bulletedList(ls(baseDirectory)) }
				} catch (e: SubprocessFailed) {
					throw UserError(e.message ?: "Failed to generate app.asar")
				}
			}
			// This line is reached only when packing succeeded, because a failed pack throws
			// UserError first.
			rm(appDir)
		}
	}
}

private fun Shell.checkForModuleSymlinks(appDir: Path) {
	cd(appDir) {
		val version = try {
			(invoke("npm --version >return:string") as String).trim()
		} catch (e: UserError) {
			throw e
		} catch (e: SubprocessFailed) {
			throw UserError("Unable to determine the installed version of NPM. Do you have it installed?", e)
		}
		// For example, "6.14.18" gives 6 and triggers the warning. An unparsable version gives 0
		// and also warns.
		val majorVersion = version.substringBefore(".").toIntOrNull() ?: 0
		if (majorVersion < 7) {
			PrintUtils.warnOnce("You seem to be using an unsupported version of npm ($version). Consider upgrading to a newer version.")
		}
		val lockFile = path("package-lock.json")
		val lockfileExists = lockFile.exists()
		if (!lockfileExists)
			// The npm ls call below reads only the lock file, so a temporary one is generated here
			// and deleted in the finally block.
			invoke("npm --silent i --package-lock-only")
		try {
			@Suppress("UNCHECKED_CAST")
			val links = invoke("npm ls --link --parseable --omit=dev --package-lock-only >return:lines") as List<String>
			// The first parseable line is the project root and each later line is a linked module,
			// e.g. "<root>/node_modules/foo" becomes "foo". Empty output makes first() throw.
			val rootDir = links.first()
			val dependencies = links.drop(1).map { it.removePrefix(rootDir).replace("\\", "/").removePrefix("/node_modules/") }
			if (dependencies.isNotEmpty()) {
				throw UserError("Nodes set as symbolic links are not supported. You can use `npm i --install-links` to install those nodes as regular dependencies:\n${bulletedList(dependencies)}")
			}
		} finally {
			if (!lockfileExists)
				rm("package-lock.json")
		}
	}
}

private fun Shell.checkForSymlinks(appDir: Path): Boolean {
	val symlinks = ConcurrentLinkedQueue<Path>()
	// Walk callbacks may run concurrently, so matches are collected in a thread-safe queue.
	parallelWalk(appDir) { path ->
		if (path.isSymbolicLink()) {
			symlinks.add(path.relativeTo(appDir))
		}
	}
	if (symlinks.isNotEmpty()) {
		PrintUtils.warnOnce("The following files are symbolic links, disabling ASAR generation (your package may not work properly when installed):\n" +
				"${bulletedList(symlinks)}\n\nCheck that `app.electron.prune = true`")
		return true
	}
	return false
}

/*
 * Builds Sparkle delta files from each earlier published version of the Mac app to the freshly
 * zipped build, appending each delta with its URL and source version to the caller's list. The new
 * zip is unzipped once into "dest". Each old version's zip comes from the disk cache, or on a miss
 * is downloaded and fingerprint-checked by fetchForCache. It is then unzipped into the reused
 * "src" scratch directory and diffed. A cache miss skips only that version.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.SparkleDeltaGenerator
import hydraulic.diskcache.DiskCache
import hydraulic.kotlin.utils.checkNonBlank
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.name
import org.tinylog.Logger

internal class DeltaGenerationAction(
  private val shell: Shell,
  private val task: AbstractSparkleAppCastTask,

  private val versions: Map<String, String>,
  private val outputDir: Path,
  private val result: MutableList<AppCastRenderer.Delta>
) {
  operator fun invoke() {
    with(shell) {
      // Generate a delta per available version
      shell.mkdir("dest").let { destDir ->
        shell.unzip(task.zipTask.result, destDir)
        // The unzipped build must hold exactly one .app entry, or single throws.
        val newVersion = shell.ls(destDir).single { it.toString().endsWith(".app") }
        val oldVersionDir = shell.path("src")

        val deltaGenerator = SparkleDeltaGenerator()
        // Each value has the form "zipName:fingerprint", so "App-1.0.zip:abc" yields zip name
        // App-1.0.zip and hash abc.
        versions.forEach { (version, value) ->
          if (version == task.sparkleVersion) {
            if (value.substringAfter(":") != task.zipTask.result.fingerprint())
              PrintUtils.warnOnce("There's already version ${task.sparkleVersion} of your Mac app uploaded, are you re-building an existing version?")
            // The current version is never diffed against itself; a differing fingerprint only
            // warns.
            return@forEach
          }

          // Clean scratch dir
          shell.rm(oldVersionDir)
          shell.mkdir(oldVersionDir)

          val oldVersion = value.substringBefore(":").checkNonBlank()
          val hash = value.substringAfter(":").checkNonBlank()
          val url = task.siteBaseURL.resolve(oldVersion)
          // This matches the url:fingerprint key form used when hard linking fresh builds, so a
          // zip built earlier can be found without downloading.
          val key = "$url:$hash"
          try {
            task.cache.get(key) { fetchForCache(oldVersion, url, version, hash, key, it) }.use { cache ->
              val oldVersionZip = cache.directory / oldVersion
              oldVersionZip.verifyIsExistingFile()

              shell.unzip(oldVersionZip, oldVersionDir)
              val oldVersionAppDir = shell.ls(oldVersionDir).single { it.toString().endsWith(".app") }
              // With fsname "app", version "1.0" and sparkleVersion "2.0", the name is
              // "app-1-2-mac-" plus the CPU identifier and ".delta".
              val delta = outputDir / ("${task.fsname}-${version.normalize()}-${task.sparkleVersion.normalize()}-mac-${task.machine.cpu.identifier}.delta")
              Logger.info { deltaMessage(key, version, task) }
              // Diff the old app against the new one and write the result to the delta file
              deltaGenerator.createDelta(
                oldVersionAppDir, newVersion, delta, shell.progressTracker,
                "Delta from ${version.normalize()} to ${task.sparkleVersion.normalize()}: "
              )
              val deltaURL = task.siteBaseURL.resolve(delta.name)
              result += AppCastRenderer.Delta(deltaURL, version, delta)
            }
          } catch (_: AbstractSparkleAppCastTask.CacheMiss) {
            // Thrown by fetchForCache, this ends only the current iteration, and no delta is
            // added.
            Logger.warn { "Unable to retrieve app for delta generation ($key), skipping" }
          }
        }
      }
    }
  }

  private fun fetchForCache(
    zipName: String,
    url: URI,
    version: String,
    expectedHash: String,
    key: String,
    entryDir: Path
  ): DiskCache.EntryComputationResult? {
    Logger.debug { "Cache miss for $key, downloading" }
    val downloadedZip = with(shell) { mktmp() / zipName }
    val versionURL = task.computeRealURL(url, version)

    try {
      shell.wget(versionURL, downloadedZip)
    } catch (e: Shell.HttpException) {
      // 403 and 404 mean the file is treated as absent, while any other HTTP status aborts the
      // build.
      if (e.statusCode in 403..404) {
        // The warning is skipped only when an old metadata task exists and both base URLs match.
        if (task.oldMetadataTask == null || task.siteBaseURL != task.enclosureSite.baseURL) {
          val message = "File $versionURL not found, no delta from version ${version.normalize()} " +
              "will be generated${if (task.siteBaseURL != task.enclosureSite.baseURL) " for the old site" else ""}."
          PrintUtils.warnOnce(MimeTypedString.markdown(message))
        }
        throw AbstractSparkleAppCastTask.CacheMiss()
      } else {
        throw UserError("Download failed for $versionURL", e)
      }
    }

    val hash = downloadedZip.fingerprint()
    // A mismatching download is never moved into entryDir, so nothing is cached under this key.
    if (hash != expectedHash) {
      val message = "The contents of $versionURL don't match the fingerprint, no delta from version ${version.normalize()} will be generated for this site."
      PrintUtils.warnOnce(MimeTypedString.markdown(message))
      throw AbstractSparkleAppCastTask.CacheMiss()
    }
    else shell.mv(downloadedZip, with(shell) { entryDir / zipName }) // don't store zips we can't use for delta generation.

    // The cache entry then holds just the moved zip.
    return null // don't need any metadata, just the files
  }

  private fun deltaMessage(key: String, version: String, task: AbstractSparkleAppCastTask) =
    "Generating delta for $key (${version} -> ${task.sparkleVersion})"

  /**
   * Strips one trailing ".0": "1.0.0" becomes "1.0", "1.2" is unchanged.
   */
  private fun String.normalize() = removeSuffix(".0")
}

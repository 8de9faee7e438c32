package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.shell.Shell
import hydraulic.utils.hashing.fingerprint
import kotlin.io.path.writeText
import org.tinylog.Logger

/**
 * Copies the zipped app, hard links it into the cache under its enclosure URL and fingerprint
 * so that later builds can generate deltas from it, and writes the Sparkle appcast.
 */
internal class AppCastBuildAction(
  private val shell: Shell,
  private val task: AbstractSparkleAppCastTask,
  private val parentShell: Shell,
) {
  operator fun invoke() {
    with(shell) {
      shell.cp(task.zipTask.result, shell.dir())

      val enclosureURL = task.enclosureSite.packagesDirectoryURL(task.zipTask.result.fileName.toString())
      // Same "url:fingerprint" key format that delta generation looks up, so a later build finds
      // this zip without downloading it.
      val key = "$enclosureURL:${task.zipTask.result.fingerprint()}"
      task.cache.edit(key) { entryDir ->
        Logger.debug { "Creating hard link for freshly built $key" }
        shell.hardLink(task.zipTask.result, entryDir / task.zipTask.result.fileName)
        // No metadata is stored, only the linked file.
        null
      }.close()
      val renderer = AppCastRenderer(
        task.siteConfig!!, task.appDisplayName, task.fsname,
        task.machine.cpu, task.keys.sparkleSigningKey
      )
      val enclosureFile = task.zipTask.result
      val deltas = with(task) { shell.computeDeltas() }
      renderer.addVersion(task.sparkleVersion, enclosureFile, enclosureURL, deltas, shell.progressTracker)

      // Written to the outer shell's directory.
      val outputFile = parentShell.dir() / ("appcast-" + task.machine.cpu.identifier + ".rss")
      outputFile.writeText(renderer.render())
    }
  }
}

package hydraulic.conveyor.mac

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import dev.progress4j.api.ProgressReport
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.*

/** Renders a Sparkle appcast RSS feed. */
class AppCastRenderer(
    private val siteConfig: Config,
    private val displayName: String,
    private val fsname: String,
    private val cpu: CPUArchitecture,
    private val signingKey: PrivateKey,
) {
    data class Delta(val url: URI, val version: String, val file: Path)

    private val items = StringBuilder()

    private fun esc(s: Any) = s.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    /** An enclosure with its length and the Ed25519 signature of the file. */
    private fun enclosure(url: URI, file: Path, extra: String = "") = Signature.getInstance("Ed25519").run {
        initSign(signingKey)
        update(file.readBytes())
        """<enclosure url="${esc(url)}"$extra length="${file.fileSize()}" type="application/octet-stream" sparkle:edSignature="${Base64.getEncoder().encodeToString(sign())}"/>"""
    }

    fun addVersion(version: String, enclosureFile: Path, enclosureURL: URI, deltas: List<Delta>, tracker: ProgressReport.Tracker) {
        tracker.report(ProgressReport("Signing $fsname $version for ${cpu.identifier}"))
        val v = esc(version)
        items.append("\n    <item>\n      <title>Version $v</title>\n      <sparkle:version>$v</sparkle:version>\n      ${enclosure(enclosureURL, enclosureFile)}\n")
        if (deltas.isNotEmpty()) items.append("      <sparkle:deltas>\n" + deltas.joinToString("") {
            "        ${enclosure(it.url, it.file, " sparkle:version=\"$v\" sparkle:deltaFrom=\"${esc(it.version)}\"")}\n"
        } + "      </sparkle:deltas>\n")
        items.append("    </item>")
    }

    fun render(): String = """<?xml version="1.0" encoding="utf-8"?>
<rss version="2.0" xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle">
  <channel>
    <title>${esc(displayName)}</title>
    <link>${esc(siteConfig.getString("base-url"))}</link>$items
  </channel>
</rss>
"""
}

/**
 * A stand-in for Sparkle's binary delta format: a zip of `CHANGES` (a line per file, `-` removed, `+` added or
 * changed) and, under `files/`, each added or changed file.
 */
class SparkleDeltaGenerator {
    fun createDelta(oldApp: Path, newApp: Path, delta: Path, tracker: ProgressReport.Tracker, messagePrefix: String) {
        fun files(app: Path) = Files.walk(app).use { s -> s.filter { it.isRegularFile() }.map { it.relativeTo(app).invariantSeparatorsPathString }.toList() }.toSortedSet()
        val old = files(oldApp)
        val new = files(newApp)
        val changed = new.filter { it !in old || Files.mismatch(oldApp / it, newApp / it) != -1L }
        tracker.reportIndeterminate("$messagePrefix${changed.size} changed, ${(old - new).size} removed") {
            ZipOutputStream(delta.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("CHANGES"))
                zip.write(((old - new).map { "- $it" } + changed.map { "+ $it" }).joinToString("\n", postfix = "\n").toByteArray())
                changed.forEach {
                    zip.putNextEntry(ZipEntry("files/$it"))
                    zip.write((newApp / it).readBytes())
                }
            }
        }
    }
}

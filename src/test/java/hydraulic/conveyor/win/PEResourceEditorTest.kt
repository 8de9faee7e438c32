/*
 * Loads a fixture EXE through PEResourceEditor, replaces its manifest and icons, removes its
 * version resource and saves it in place. It then checks that the new resources read back and that
 * jsign still parses the rewritten section layout.
 */
package hydraulic.conveyor.win

import net.jsign.DigestAlgorithm
import net.jsign.pe.DataDirectoryType.BASE_RELOCATION_TABLE
import net.jsign.pe.DataDirectoryType.RESOURCE_TABLE
import net.jsign.pe.PEFile
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.readBytes

/** pe/with-rsrc.exe (mingw-w64, windres icon + VERSIONINFO) has .reloc after .rsrc. */
class PEResourceEditorTest {
    @Test
    fun `rewritten resources read back and the file still parses`(@TempDir dir: Path) {
        val exe = dir.resolve("a.exe").also { f -> javaClass.getResourceAsStream("/pe/with-rsrc.exe")!!.use { Files.copy(it, f) } }
        val ico = ByteBuffer.wrap(javaClass.getResource("/pe/icon.ico")!!.readBytes())
        // An ICO file has a 6-byte header and one 16-byte entry per image, so with a single image
        // the image data starts at byte 22; the editor reports icons as these bare images.
        val png = ByteBuffer.wrap(ico.array(), 22, 104)
        val manifest = "<assembly>${"x".repeat(5000)}</assembly>"
        val version = String("VS_VERSION_INFO".toByteArray(Charsets.UTF_16LE), Charsets.ISO_8859_1)
        fun text() = String(exe.readBytes(), Charsets.ISO_8859_1)
        assertTrue(version in text())
        FileChannel.open(exe, StandardOpenOption.READ, StandardOpenOption.WRITE).use {
            val editor = PEResourceEditor.loadFrom(it)
            assertEquals(listOf(png), editor.icons)
            editor.setManifest(manifest)
            editor.setIcons(listOf(ico, ico))
            editor.removeResource("Version")
            editor.saveTo(it)
        }
        FileChannel.open(exe).use { assertEquals(listOf(png, png), PEResourceEditor.loadFrom(it).icons) }
        assertTrue(manifest in text() && version !in text())
        PEFile(exe.toFile()).use { pe ->
            val (rsrc, reloc) = pe.sections.takeLast(2)
            assertEquals(rsrc.virtualAddress, pe.getDataDirectory(RESOURCE_TABLE).virtualAddress)
            assertEquals(reloc.virtualAddress, pe.getDataDirectory(BASE_RELOCATION_TABLE).virtualAddress)
            assertEquals(Files.size(exe), reloc.pointerToRawData + reloc.sizeOfRawData)
            assertEquals(reloc.virtualAddress + 0x1000, pe.sizeOfImage)
            // Hashing the file as for Authenticode signing must also succeed on the new layout.
            pe.computeDigest(DigestAlgorithm.SHA256)
        }
    }
}

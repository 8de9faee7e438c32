package hydraulic.conveyor.win

import hydraulic.conveyor.tasks.win.writeIco
import net.jsign.DigestAlgorithm
import net.jsign.pe.DataDirectoryType
import net.jsign.pe.PEFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import kotlin.io.path.readBytes

/** pe/with-rsrc.exe: mingw-w64 gcc -s with a windres .rc of one icon and a VERSIONINFO; .reloc follows .rsrc. */
class PEResourceEditorTest {
    @Test
    fun `rewritten resources read back and the file still parses`(@TempDir dir: Path) {
        val exe = dir.resolve("a.exe")
        javaClass.getResourceAsStream("/pe/with-rsrc.exe")!!.use { Files.copy(it, exe) }
        val png = dir.resolve("icon.png")
        javaClass.getResourceAsStream("/pe/icon.png")!!.use { Files.copy(it, png) }
        writeIco(listOf(png, png), dir.resolve("app.ico"))
        val ico = ByteBuffer.wrap(dir.resolve("app.ico").readBytes())
        val version = "VS_VERSION_INFO".toByteArray(Charsets.UTF_16LE).toString(Charsets.ISO_8859_1)
        val manifest = "<assembly>" + "x".repeat(5000) + "</assembly>"
        assertTrue(version in exe.readBytes().toString(Charsets.ISO_8859_1))

        FileChannel.open(exe, READ, WRITE).use {
            val editor = PEResourceEditor.loadFrom(it)
            assertEquals(1, editor.icons.size)
            editor.setManifest(manifest)
            editor.setIcons(listOf(ico))
            editor.removeResource("Version")
            editor.saveTo(it)
        }

        FileChannel.open(exe, READ).use { assertEquals(listOf(ico), PEResourceEditor.loadFrom(it).icons) }
        val text = exe.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(manifest in text)
        assertFalse(version in text)
        PEFile(exe.toFile()).use { pe ->
            val sections = pe.sections.associateBy { it.name }
            val rsrc = sections.getValue(".rsrc")
            val reloc = sections.getValue(".reloc")
            assertEquals(rsrc.virtualAddress, pe.getDataDirectory(DataDirectoryType.RESOURCE_TABLE).virtualAddress)
            assertTrue(rsrc.virtualSize > 5000 && rsrc.virtualAddress + rsrc.virtualSize <= reloc.virtualAddress)
            assertEquals(reloc.virtualAddress, pe.getDataDirectory(DataDirectoryType.BASE_RELOCATION_TABLE).virtualAddress)
            assertEquals(Files.size(exe), reloc.pointerToRawData + reloc.sizeOfRawData)
            assertEquals(reloc.virtualAddress + 0x1000, pe.sizeOfImage)
            pe.computeDigest(DigestAlgorithm.SHA256)
        }
    }
}

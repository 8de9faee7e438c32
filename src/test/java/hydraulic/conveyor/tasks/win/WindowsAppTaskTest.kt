package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.win.PEResourceEditor
import hydraulic.utils.error.UserError
import kotlinx.serialization.json.Json
import net.jsign.pe.PEFile
import net.jsign.pe.Subsystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText

class WindowsAppTaskTest {
    @Test
    fun `native EXEs become an app folder`(@TempDir dir: Path) {
        fun copy(resource: String, to: Path) = javaClass.getResourceAsStream("/pe/$resource")!!.use { Files.copy(it, to) }
        copy("with-rsrc.exe", dir.resolve("win").createDirectories().resolve("tool.exe"))
        copy("no-rsrc.exe", dir.resolve("win/helper.exe"))
        copy("icon.png", dir.resolve("icon.png"))
        dir.resolve("extras").createDirectories().resolve("readme.txt").writeText("hi")
        val cache = dir.resolve("cache")
        fun make(fsname: String) {
            val conf = dir.resolve("app.conf")
            conf.writeText("""app { display-name = Tool, fsname = $fsname, version = "1.0", machines = [windows.amd64], inputs = [win],
                icons = [icon.png], windows { console = true, extras = [extras] } }""")
            ConveyorApplication.run(listOf("-f", "$conf", "--output-dir", "${dir.resolve("out")}", "--cache-dir", "$cache", "make", "windows-app"))
        }

        make("tool")
        val app = dir.resolve("out/windows-amd64/app")
        val tool = app.resolve("tool.exe")
        FileChannel.open(tool).use { assertEquals(listOf(ByteBuffer.wrap(app.resolve("app.ico").readBytes())), PEResourceEditor.loadFrom(it).icons) }
        val text = tool.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue("""<assemblyIdentity name="tool.tool"""" in text)
        assertFalse("VS_VERSION_INFO".toByteArray(Charsets.UTF_16LE).toString(Charsets.ISO_8859_1) in text)
        PEFile(tool.toFile()).use { assertEquals(Subsystem.WINDOWS_CUI, it.subsystem) }
        assertTrue("tool.helper" in app.resolve("helper.exe.manifest").readText())
        assertEquals("hi", app.resolve("readme.txt").readText())
        val entry = Files.walk(cache).use { s -> s.filter { it.name == "entrypoints.json" }.toList() }.single().parent
        val entryPoints = Json.decodeFromString<List<WindowsAppTask.WindowsEntryPoint>>(entry.resolve("entrypoints.json").readText())
        assertEquals(listOf(Path("helper.exe") to false, Path("tool.exe") to true), entryPoints.map { it.entryPointPath to it.primaryGUIEntryPoint })

        // A second identical run copies the cached folder.
        entry.resolve("app/marker").writeText("")
        make("tool")
        assertTrue(app.resolve("marker").exists())

        val e = assertThrows<UserError> { make("other") }
        assertTrue(e.message!!.startsWith("When there is more than one EXE you must name one other.exe"))
    }
}

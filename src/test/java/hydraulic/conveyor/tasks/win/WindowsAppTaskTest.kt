/*
 * Runs the real `make windows-app` command on a config written to a temp folder. Its inputs are
 * two fixture EXEs, one with a resource section and one without, plus an icon and an extras
 * folder. It checks the built app folder and the cache entry, then reruns to check cache reuse and
 * the error for a mismatching fsname.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.utils.error.UserError
import kotlinx.serialization.json.Json
import net.jsign.pe.PEFile
import net.jsign.pe.Subsystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.*

class WindowsAppTaskTest {
    @Test
    fun `native EXEs become an app folder`(@TempDir dir: Path) {
        for ((from, to) in listOf("with-rsrc.exe" to "win/tool.exe", "no-rsrc.exe" to "win/helper.exe", "app.png" to "app.png"))
            javaClass.getResourceAsStream("/pe/$from")!!.use { Files.copy(it, dir.resolve(to).createParentDirectories()) }
        dir.resolve("extras").createDirectories().resolve("readme.txt").writeText("hi")
        fun make(fsname: String) {
            dir.resolve("app.conf").writeText("""app { display-name = "100% Tool", fsname = $fsname, version = "1.0", machines = [windows.amd64],
                inputs = [win], icons = [app.png], windows { console = true, override-icon = true, extras = [extras] } }""")
            ConveyorApplication.run(listOf("-f", "$dir/app.conf", "--output-dir", "$dir/out", "--cache-dir", "$dir/cache", "make", "windows-app"))
        }

        make("tool")
        val app = dir.resolve("out/windows-amd64/app")
        val tool = app.resolve("tool.exe")
        // ISO-8859-1 maps each byte to exactly one char, so raw byte sequences such as the PNG can
        // be searched for as substrings.
        val text = String(tool.readBytes(), Charsets.ISO_8859_1)
        assertTrue(String(dir.resolve("app.png").readBytes(), Charsets.ISO_8859_1) in text)
        // The manifest identity is fsname plus the EXE stem (tool.tool, and tool.helper below),
        // and the UTF-16 version-info key must no longer appear anywhere in the EXE.
        assertTrue("""<assemblyIdentity name="tool.tool"""" in text && "V\u0000S\u0000_\u0000V\u0000E\u0000R" !in text)
        // console = true must switch the EXE to the console subsystem.
        PEFile(tool.toFile()).use { assertEquals(Subsystem.WINDOWS_CUI, it.subsystem) }
        assertTrue("tool.helper" in app.resolve("helper.exe.manifest").readText())
        assertEquals("hi", app.resolve("readme.txt").readText())
        val entry = Files.walk(dir.resolve("cache")).use { s -> s.filter { it.name == "entrypoints.json" }.toList() }.single().parent
        // tool.exe is the primary GUI entry point because its name matches fsname; helper.exe is
        // not.
        assertEquals(listOf("helper.exe" to false, "tool.exe" to true), Json.decodeFromString<List<WindowsAppTask.WindowsEntryPoint>>(
            entry.resolve("entrypoints.json").readText()).map { "${it.entryPointPath}" to it.primaryGUIEntryPoint })

        // A second identical run is served from the cache entry.
        entry.resolve("app/marker").writeText("")
        make("tool")
        // The marker exists only in the cache entry, so finding it in the output shows the app was
        // copied from there rather than rebuilt.
        assertTrue(app.resolve("marker").exists())
        // With two EXEs and neither named other.exe, the build must fail rather than pick one.
        assertTrue(assertThrows<UserError> { make("other") }.message!!.startsWith("When there is more than one EXE you must name one other.exe"))
    }
}

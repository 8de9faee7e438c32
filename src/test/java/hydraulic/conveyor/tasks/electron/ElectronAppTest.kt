/*
 * Checks that making a Windows app from an Electron project packages it correctly. The make helper
 * creates a local dependency holding a native file and a local dev dependency. It installs both
 * offline with npm, optionally adds a symbolic link, and runs the build. One test expects an ASAR
 * that includes the dependency, omits the dev dependency, and unpacks the native file. The other
 * expects a symbolic link to turn off ASAR output with a warning.
 */
package hydraulic.conveyor.tasks.electron

import hydraulic.conveyor.tasks.entryPoints
import hydraulic.conveyor.tasks.makeWindowsApp
import hydraulic.conveyor.tasks.stub
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ElectronAppTest {
    @TempDir
    lateinit var tmp: Path

    /** An app with a dependency and a dev dependency, installed from local folders; returns the made app folder. */
    private fun make(symlink: Boolean): Path {
        for (p in listOf("dep", "devdep")) (tmp / p).createDirectories().resolve("package.json").writeText("""{"name":"$p","version":"1.0.0"}""")
        (tmp / "dep/index.node").writeText("native")
        val app = (tmp / "app").createDirectories()
        (app / "package.json").writeText("""{"name":"app","version":"1.0.0","main":"main.js"}""")
        (app / "main.js").writeText("")
        // A relative link to main.js inside the app folder.
        if (symlink) (app / "link.js").createSymbolicLinkPointingTo(Path.of("main.js"))
        // --install-links copies the local packages in rather than linking them; devdep is saved
        // as a dev dependency.
        val npm = ProcessBuilder("sh", "-c", "npm i --offline --install-links ../dep && npm i --offline --install-links -D ../devdep")
        // npm's stdout is discarded, its stderr is shown, and exit code 0 is required.
        assertEquals(0, npm.directory(app.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor())
        // asar.unpack matches *.node, so index.node is expected under app.asar.unpacked.
        return makeWindowsApp(tmp, "inputs = [app]\nelectron { version = \"30.0.0\", download-site = \"${stub("electron").toUri()}\", asar.unpack = [\"*.node\"] }")
    }

    @Test
    fun `Electron app gets the runtime, pruned modules and an ASAR`() {
        val out = make(false)
        assertTrue((out / "resources/app.asar").exists())
        assertTrue((out / "resources/app.asar.unpacked/node_modules/dep/index.node").exists())
        assertFalse((out / "resources/app").exists())
        // Reading as ISO-8859-1 maps every byte to one character, so the archive's JSON header can
        // be searched as text.
        val asar = (out / "resources/app.asar").toFile().readText(Charsets.ISO_8859_1)
        assertTrue("\"dep\":{\"files\"" in asar)
        // The dev dependency must be pruned from the archive.
        assertFalse("\"devdep\":{\"files\"" in asar)
        // The primary GUI entry point is named from the display name, Tool.
        assertEquals("Tool.exe", entryPoints(tmp).single { it.primaryGUIEntryPoint }.entryPointPath.toString())
    }

    @Test
    fun `a symbolic link in the app warns and leaves the app unpacked`() {
        val err = System.err
        val captured = ByteArrayOutputStream()
        System.setErr(PrintStream(captured, true))
        val out = try { make(true) } finally { System.setErr(err) }
        assertTrue("symbolic links, disabling ASAR generation" in captured.toString())
        // The app folder stays as plain files, link included.
        assertTrue((out / "resources/app/link.js").exists())
        assertFalse((out / "resources/app.asar").exists())
    }
}

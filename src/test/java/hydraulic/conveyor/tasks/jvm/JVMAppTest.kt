package hydraulic.conveyor.tasks.jvm

import hydraulic.conveyor.tasks.entryPoints
import hydraulic.conveyor.tasks.makeWindowsApp
import hydraulic.conveyor.tasks.stub
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.jsign.pe.PEFile
import net.jsign.pe.Subsystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JVMAppTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `JVM app gets its launchers, runtime and JARs`() {
        (tmp / "a.jar").writeText("jar")
        javaClass.getResourceAsStream("/pe/no-rsrc.exe")!!.use { Files.copy(it, tmp / "helper.exe") }
        val out = makeWindowsApp(tmp, """jvm { gui.main-class = com.example.Main, cli = [{ exe-name = tool-cli, main-class = com.example.Cli }]
            inputs = [a.jar, helper.exe], jdk = "${stub("jdk")}", launcher = "${stub("jvm-launcher.exe")}", unwanted-jdk-files = [lib/src.zip] }""")
        fun subsystem(exe: String) = PEFile((out / "bin" / exe).toFile()).use { it.subsystem }
        assertEquals(Subsystem.WINDOWS_GUI, subsystem("Tool.exe"))
        assertEquals(Subsystem.WINDOWS_CUI, subsystem("tool-cli.exe"))
        assertTrue("main-class=com.example.Cli\nclass-path=../app/a.jar;../app/helper.exe\nconsole=true" in (out / "bin/tool-cli.cfg").readText())
        assertTrue((out / "bin/jvm.dll").exists() && (out / "lib/modules").exists() && (out / "app/a.jar").exists())
        assertFalse((out / "bin/server").exists() || (out / "lib/src.zip").exists())
        assertEquals(listOf("bin/Tool.exe" to true, "bin/tool-cli.exe" to false, "app/helper.exe" to false), entryPoints(tmp).map { "${it.entryPointPath}" to it.primaryGUIEntryPoint })
    }
}

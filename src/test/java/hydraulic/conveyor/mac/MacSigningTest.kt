/*
 * Checks macOS signing of an app bundle through MacSigner. The sign helper makes a throwaway key
 * and a self-signed certificate with openssl, and builds a config whose mac block comes from each
 * test. It also builds a bundle holding one JAR. It then signs the JAR's contents and the bundle
 * while capturing stderr. Each test searches the combined text for the markers left by rcodesign,
 * zsign, the zsign fallback or user scripts.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigFactory
import dev.progress4j.api.ProgressReport.LogTracker
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.utils.error.UserError
import java.io.*
import java.nio.file.*
import java.util.HexFormat
import java.util.zip.*
import kotlin.io.path.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir

/** Signs, through [MacSigner], a bundle with a JAR holding a dylib and a class; stubs/ is on the PATH (pom.xml). */
class MacSigningTest {
    @TempDir lateinit var tmp: Path

    /** Returns the JAR's entries, the bundle's CodeResources and stderr, as one text. */
    private fun sign(name: String, mac: String, useZSign: Boolean = false): String {
        val dir = (tmp / name).createDirectories()
        // Makes an RSA key and a self-signed certificate in the entry's folder; exit codes are not
        // checked.
        for (args in listOf("genrsa -out key.pem", "req -x509 -key key.pem -subj /CN=T -out cert.pem"))
            ProcessBuilder(listOf("openssl") + args.split(" ")).directory(dir.toFile()).start().waitFor()
        val config = ConfigFactory.parseString("app { display-name = Test App, version = 1, machines = [mac.aarch64], use-zsign = $useZSign, mac $mac }")
            .withFallback(ConfigFactory.parseResources("hydraulic/conveyor/defaults.conf")).resolve()
        val app = AppConfig(config, dir)
        val signer = MacSigner(app, MacKeys(app), ConfigFactory.parseMap(mapOf("CFBundleIdentifier" to "com.example.test", "LSMinimumSystemVersion" to "11.0")))
        val bundle = dir / "Test App.app"
        val jar = (bundle / "Contents").createDirectories() / "lib.jar"
        // Each entry's bytes are its hex prefix padded with zeros to 64 hex digits, so each entry
        // holds 32 bytes.
        val entries = mapOf("libfoo.dylib" to "CFFAEDFE", "B.class" to "CAFEBABE0000003D")
        ZipOutputStream(jar.outputStream()).use { z ->
            entries.forEach { (entry, magic) -> z.putNextEntry(ZipEntry(entry)); z.write(HexFormat.of().parseHex(magic.padEnd(64, '0'))) }
        }
        val err = ByteArrayOutputStream()
        val stderr = System.err
        // Signing output printed to stderr is captured; the finally block restores the real stream
        // even when signing throws.
        System.setErr(PrintStream(err, true))
        try { signer.signJarContents(jar, LogTracker); signer.signBundle(bundle, dir, LogTracker) } finally { System.setErr(stderr) }
        val codeResources = (bundle / "Contents/_CodeSignature/CodeResources").takeIf { it.exists() }?.readText()
        // Entry texts joined with commas, then CodeResources, which reads as "null" when the file
        // is absent, then the captured stderr.
        return FileSystems.newFileSystem(jar).use { z -> entries.keys.joinToString { z.getPath(it).readText() } } + codeResources + err
    }

    private fun assertSignedBy(tool: String, s: String) {
        // Requires the signature line naming the tool and identifier, the signed-by line, and the
        // JAR listed in CodeResources.
        assertTrue("--signature by $tool for com.example.test: " in s && "signed-by: $tool\n" in s && "./Contents/lib.jar" in s, s)
        // Two pieces after the split mean exactly one "--signature" occurs, from the dylib.
        assertEquals(2, s.split("--signature").size, s) // the class is left alone
    }

    @Test
    fun rcodesign() {
        assertSignedBy("rcodesign", sign("self-signed", "{ sign = true, signing-key = key.pem }"))
        // Without sign = true, neither marker may appear anywhere.
        assertTrue(sign("off", "{ signing-key = key.pem }").split("--signature", "signed-by").size == 1)
    }

    @Test
    fun zsign() = assertSignedBy("zsign", sign("zsign", "{ sign = true, signing-key = key.pem, certificate = cert.pem }", useZSign = true))

    @Test
    fun zsignWhenRcodesignFails() {
        // Sets ConveyorApplication.app, which reports the fallback.
        assertThrows<UserError> { ConveyorApplication.run(listOf("-f", "${tmp / "none"}", "--cache-dir", "$tmp", "make", "mac-app")) }
        // Creating the file named by RCODESIGN_FAIL_IF is what makes the rcodesign run fail here;
        // it is deleted afterwards even if signing throws.
        val marker = Path.of(System.getenv("RCODESIGN_FAIL_IF")).apply { writeText("") }
        val s = try { sign("fallback", "{ sign = true, signing-key = key.pem }") } finally { marker.deleteExisting() }
        assertSignedBy("zsign", s)
        assertTrue("Telemetry report: New macOS code signing implementation failure" in s, s)
    }

    @Test
    fun userScripts() {
        val log = tmp / "log"
        // The escaped dollar signs reach the shell as variables; the app script logs the bundle
        // path and fails unless the entitlements file exists.
        val app = "echo app: \$BUNDLE >> $log; test -f \$ENTITLEMENTS"
        // The binary script writes "by-script" into the file it is handed, which then shows up in
        // the JAR entry's text.
        val s = sign("scripts", "{ sign.scripts { app = \"$app\", binary = \"echo bin: \$IDENTIFIER >> $log; echo by-script >> \$FILE\" } }")
        assertTrue("by-script" in s, s)
        // Exact log order shows that binaries are signed before the app.
        assertEquals("bin: com.example.test\napp: ${tmp / "scripts/Test App.app"}\n", log.readText())

        val appOnly = sign("app-only", "{ sign.scripts.app = \"$app\" }")
        // With only an app script, no binary is touched, and a notice is printed instead.
        assertTrue("by-script" !in appOnly && "No script for signing macOS binaries specified" in appOnly, appOnly)
        assertTrue(log.readText().endsWith("app: ${tmp / "app-only/Test App.app"}\n"))
    }
}

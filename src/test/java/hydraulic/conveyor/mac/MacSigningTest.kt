package hydraulic.conveyor.mac

import com.typesafe.config.ConfigFactory
import dev.progress4j.api.ProgressReport
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.utils.error.UserError
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.FileSystems
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Signs a bundle holding a JAR with a Mach-O dylib through [MacSigner], with the stand-ins of stubs/ on the PATH. */
class MacSigningTest {
    @TempDir lateinit var tmp: Path

    private class Signed(val dylib: String, val classFile: String, val codeResources: String?, val err: String)

    private fun sign(name: String, mac: String, useZSign: Boolean = false, certificate: Boolean = false): Signed {
        val dir = tmp.resolve(name).createDirectories()
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private.encoded
        (dir / "key.pem").writeText("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(key) + "\n-----END PRIVATE KEY-----\n")
        if (certificate)
            ProcessBuilder("openssl", "req", "-x509", "-key", "key.pem", "-subj", "/CN=Test", "-days", "1", "-out", "cert.pem")
                .directory(dir.toFile()).inheritIO().start().waitFor()
        val config = ConfigFactory.parseString("""app { display-name = "Test App", version = "1.0", machines = [mac.aarch64], use-zsign = $useZSign, mac $mac }""")
            .withFallback(ConfigFactory.parseResources("hydraulic/conveyor/defaults.conf")).resolve()
        val appConfig = AppConfig(config, dir)
        val plist = ConfigFactory.parseMap(mapOf("CFBundleIdentifier" to "com.example.test", "LSMinimumSystemVersion" to "11.0"))
        val signer = MacSigner(appConfig, MacKeys(appConfig), plist)

        val bundle = dir / "Test App.app"
        val jar = (bundle / "Contents/app").createDirectories() / "lib.jar"
        ZipOutputStream(jar.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("native/libfoo.dylib"))
            z.write(byteArrayOf(0xCF.toByte(), 0xFA.toByte(), 0xED.toByte(), 0xFE.toByte()) + ByteArray(60))
            z.putNextEntry(ZipEntry("a/B.class"))
            z.write(byteArrayOf(0xCA.toByte(), 0xFE.toByte(), 0xBA.toByte(), 0xBE.toByte(), 0, 0, 0, 61) + ByteArray(56))
        }
        val err = captureErr {
            signer.signJarContents(jar, ProgressReport.LogTracker)
            signer.signBundle(bundle, dir, ProgressReport.LogTracker)
        }
        return FileSystems.newFileSystem(jar).use { z ->
            fun text(p: String) = z.getPath(p).readBytes().toString(Charsets.ISO_8859_1)
            val codeResources = bundle / "Contents/_CodeSignature/CodeResources"
            Signed(text("native/libfoo.dylib"), text("a/B.class"), if (codeResources.exists()) codeResources.readText() else null, err)
        }
    }

    private fun captureErr(block: () -> Unit): String {
        val old = System.err
        val buffer = ByteArrayOutputStream()
        System.setErr(PrintStream(buffer, true))
        try {
            block()
        } finally {
            System.setErr(old)
        }
        return buffer.toString().also { old.print(it) }
    }

    private fun assertSignedBy(tool: String, signed: Signed) {
        assertTrue("--signature by $tool for com.example.test: " in signed.dylib)
        assertFalse("--signature" in signed.classFile)
        assertTrue("signed-by: $tool\n" in signed.codeResources!!)
        assertTrue("./Contents/app/lib.jar" in signed.codeResources)
    }

    @Test
    fun rcodesign() {
        assertSignedBy("rcodesign", sign("self-signed", "{ sign = true, signing-key = key.pem }"))
        val unsigned = sign("not-requested", "{ sign = false, signing-key = key.pem }")
        assertFalse("--signature" in unsigned.dylib)
        assertNull(unsigned.codeResources)
    }

    @Test
    fun zsign() {
        assertSignedBy("zsign", sign("zsign", "{ sign = true, signing-key = key.pem, certificate = cert.pem }", useZSign = true, certificate = true))
    }

    @Test
    fun zsignWhenRcodesignFails() {
        // Sets ConveyorApplication.app, which reports the fallback.
        assertThrows<UserError> { ConveyorApplication.run(listOf("-f", "${tmp / "none.conf"}", "--cache-dir", "${tmp / "cache"}", "make", "mac-app")) }
        val marker = Path.of(System.getenv("RCODESIGN_FAIL_IF")).apply { parent.createDirectories(); writeText("") }
        val signed = try { sign("fallback", "{ sign = true, signing-key = key.pem }") } finally { marker.deleteExisting() }
        assertSignedBy("zsign", signed)
        assertTrue("Telemetry report: New macOS code signing implementation failure" in signed.err)
    }

    @Test
    fun userScripts() {
        val log = tmp / "log.txt"
        val app = "echo app: \$BUNDLE >> '$log'; test -f \$ENTITLEMENTS"
        val both = sign("scripts", """{ sign.scripts { app = "$app", binary = "echo bin: ${'$'}IDENTIFIER >> '$log'; echo signed-by-script >> ${'$'}FILE" } }""")
        assertTrue("signed-by-script" in both.dylib)
        assertEquals("bin: com.example.test\napp: ${tmp / "scripts/Test App.app"}\n", log.readText())

        val appOnly = sign("app-script", """{ sign.scripts.app = "$app" }""")
        assertFalse("signed-by-script" in appOnly.dylib)
        assertTrue("No script for signing macOS binaries specified (app.mac.sign.scripts.binary)" in appOnly.err)
        assertTrue("app: ${tmp / "app-script/Test App.app"}\n" in log.readText())
    }
}

package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.Base64
import kotlin.io.path.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Writes a small Mac app config with an Ed25519 Sparkle key into [dir]. */
fun macAppConf(dir: Path, version: String, extra: String = ""): Path {
    val key = dir / "sparkle.pem"
    if (!key.exists()) key.writeText("-----BEGIN PRIVATE KEY-----\n" +
        Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private.encoded) + "\n-----END PRIVATE KEY-----\n")
    (dir / "my-tool").apply { writeText("#!/bin/sh\n") }.toFile().setExecutable(true)
    (dir / "lib").createDirectories().resolve("x.jar").writeText("jar")
    return (dir / "app.conf").apply {
        writeText("""app { display-name = "My Tool", fsname = my-tool, version = "$version", machines = [ mac.aarch64 ]
            inputs = [ my-tool, lib ], mac.sparkle-key = sparkle.pem
            $extra }""")
    }
}

class MacAppTest {
    @TempDir lateinit var dir: Path

    private fun make(conf: Path) =
        ConveyorApplication.run(listOf("-f", "$conf", "--output-dir", "${dir / "out"}", "--cache-dir", "${dir / "cache"}", "make", "mac-app"))

    @Test
    fun bundleWithInfoPlist() {
        val conf = macAppConf(dir, "1.0", """site.base-url = "http://example.test/up", url-schemes = [ mytool ]
            file-associations = [ { extensions = [ png ] }, { extensions = [ mytl ] }, { uti = "com.example.thing", mime-type = "application/x-thing" } ]""")
        make(conf)
        val contents = dir / "out/mac-aarch64/My Tool.app/Contents"
        assertTrue((contents / "MacOS/my-tool").isExecutable() && (contents / "Resources/x.jar").exists())
        val plist = plistToConfigValue(contents / "Info.plist").toConfig()
        assertEquals("http://example.test/up/appcast-aarch64.rss", plist.getString("SUFeedURL"))
        assertEquals(44, plist.getString("SUPublicEDKey").length)
        assertTrue(plist.getBoolean("NSAppTransportSecurity.NSExceptionDomains.\"example.test\".NSExceptionAllowsInsecureHTTPLoads"))
        assertTrue(plist.getBoolean("SUAutomaticallyUpdate"))
        assertEquals(listOf("mytool"), plist.getConfigList("CFBundleURLTypes")[0].getStringList("CFBundleURLSchemes"))
        // Known extension → its system type; unknown extension → a new exported type; unknown UTI with a MIME type → exported.
        assertEquals(listOf("public.png", "com.example.my-tool.mytl", "com.example.thing"),
            plist.getConfigList("CFBundleDocumentTypes")[0].getStringList("LSItemContentTypes"))
        assertEquals(listOf("application/vnd.com.example.my-tool.mytl", "application/x-thing"), plist.getConfigList("UTExportedTypeDeclarations")
            .map { it.getStringList("UTTypeTagSpecification.\"public.mime-type\"").single() })

        // A second run is served from the cache: no new entries appear.
        val entries = Files.list(dir / "cache").count()
        make(conf)
        assertEquals(entries, Files.list(dir / "cache").count())
    }

    @Test
    fun versionMustBeNumbers() {
        val e = assertThrows<UserError> { make(macAppConf(dir, "1.0-beta")) }
        assertTrue(e.message!!.startsWith("Mac app bundles are picky about version numbers."))
    }
}

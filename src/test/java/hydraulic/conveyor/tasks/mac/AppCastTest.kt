package hydraulic.conveyor.tasks.mac

import com.sun.net.httpserver.HttpServer
import hydraulic.conveyor.app.ConveyorApplication
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.file.Path
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.ZipFile
import kotlin.io.path.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AppCastTest {
    @TempDir lateinit var dir: Path
    private val site by lazy { (dir / "site").createDirectories() }
    private val server by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val f = site / ex.requestURI.path.removePrefix("/")
                if (f.isRegularFile()) { ex.sendResponseHeaders(200, f.fileSize()); ex.responseBody.use { it.write(f.readBytes()) } }
                else { ex.sendResponseHeaders(404, -1); ex.close() }
            }
            start()
        }
    }

    @AfterEach fun stop() = server.stop(0)

    /** Makes [version] with a fresh cache. */
    private fun release(version: String): Path {
        val conf = macAppConf(dir, version, """site.base-url = "http://127.0.0.1:${server.address.port}/"""")
        val out = dir / "out-$version"
        ConveyorApplication.run(listOf("-f", "$conf", "--output-dir", "$out", "--cache-dir", "${dir / "cache-$version"}", "make", "appcast"))
        return out / "mac-aarch64/appcast"
    }

    /** Checks the feed's signature of the zip with the key in its Info.plist. */
    private fun verifySignature(out: Path, zip: String) {
        val b64 = Base64.getDecoder()
        val sig = Regex("""/$zip" [^>]*edSignature="([^"]+)""").find((out / "appcast-aarch64.rss").readText())!!.groupValues[1]
        val plist = ZipFile((out / zip).toFile()).use { it.getInputStream(it.getEntry("My Tool.app/Contents/Info.plist")).readBytes().decodeToString() }
        val raw = b64.decode(Regex("SUPublicEDKey</key>\\s*<string>(.+)<").find(plist)!!.groupValues[1])
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(b64.decode("MCowBQYDK2VwAyEA") + raw))
        assertTrue(Signature.getInstance("Ed25519").run { initVerify(key); update((out / zip).readBytes()); verify(b64.decode(sig)) })
    }

    @Test
    fun releaseThenDeltaRelease() {
        val first = release("1.0")
        verifySignature(first, "my-tool-1.0-mac-aarch64.zip")
        assertTrue((first / "appcast-aarch64.versions").readText().startsWith("1.0 my-tool-1.0-mac-aarch64.zip:"))
        first.listDirectoryEntries().forEach { it.copyTo(site / it.name) }

        val second = release("1.1")
        verifySignature(second, "my-tool-1.1-mac-aarch64.zip")
        assertTrue((second / "my-tool-1-1.1-mac-aarch64.delta").isRegularFile())
        assertTrue((second / "appcast-aarch64.rss").readText().contains("my-tool-1-1.1-mac-aarch64.delta\" sparkle:version=\"1.1\" sparkle:deltaFrom=\"1.0\""))
        assertEquals(2, (second / "appcast-aarch64.versions").readLines().size)
    }

    @Test
    fun missingAndMismatchedOldZipsAreSkipped() {
        (site / "my-tool-1.0-mac-aarch64.zip").writeText("not the 1.0 zip")
        (site / "appcast-aarch64.versions").writeText("0.9 my-tool-0.9-mac-aarch64.zip:abc\n1.0 my-tool-1.0-mac-aarch64.zip:0000\n")
        val err = ByteArrayOutputStream()
        val oldErr = System.err
        System.setErr(PrintStream(err, true))
        val out = try { release("1.1") } finally { System.setErr(oldErr) }
        val base = "http://127.0.0.1:${server.address.port}/my-tool-"
        assertTrue("$err".contains("Unable to retrieve app for delta generation (${base}0.9-mac-aarch64.zip:abc), skipping"), "$err")
        assertTrue("$err".contains("The contents of ${base}1.0-mac-aarch64.zip don't match the fingerprint"), "$err")
        assertFalse((out / "appcast-aarch64.rss").readText().contains("sparkle:deltas"))
    }
}

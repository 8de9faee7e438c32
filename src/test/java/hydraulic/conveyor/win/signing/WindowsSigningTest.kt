/*
 * Builds a Windows app from a fixture EXE and DLL, using a freshly generated test CA and
 * code-signing leaf written out as PEM files. The tests cover built-in signing against a local
 * timestamp stub, an unsupported key type, files already signed by the same subject, a chain with
 * no trusted root, and external signing scripts.
 */
package hydraulic.conveyor.win.signing

import hydraulic.conveyor.tasks.makeWindowsApp
import hydraulic.utils.error.UserError
import java.math.BigInteger
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Date
import kotlin.io.path.*
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import net.jsign.pe.PEFile
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.*
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.TimestampServer

class WindowsSigningTest {
    @TempDir lateinit var dir: Path
    private val caKey = rsa()
    private val ca = cert("CN=Test CA", caKey, "CN=Test CA", caKey, ca = true)
    /**
     * key and leaf are vars so a test can swap in another key before calling make; JUnit's default
     * per-method test instances keep that swap out of other tests.
     */
    private var key = rsa()
    private var leaf = cert("CN=Test Signer", key, "CN=Test CA", caKey, ca = false)

    private fun rsa(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

    private fun cert(subject: String, keys: KeyPair, issuer: String, issuerKeys: KeyPair, ca: Boolean): X509Certificate {
        val now = System.currentTimeMillis()
        // The serial is the current time in milliseconds, and the certificate is valid from one
        // minute back until 86,400,000 ms (one day) ahead.
        val b = JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), X500Name(subject), keys.public)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
        // Only the leaf gets the code-signing extended key usage; the CA gets basic constraints
        // alone.
        if (!ca) b.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning))
        return JcaX509CertificateConverter().getCertificate(b.build(JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.private)))
    }

    private fun pem(name: String, vararg objects: Any) = JcaPEMWriter(dir.resolve(name).writer()).use { w -> objects.forEach { w.writeObject(it) } }

    /** Runs `make windows-app` with the [windows] settings; returns the app folder. */
    private fun make(windows: String): Path {
        val inputs = dir.resolve("in").createDirectories()
        for (f in listOf("hello.exe", "lib.dll"))
            javaClass.getResourceAsStream("/signing/$f")!!.use { inputs.resolve(f).outputStream().use(it::transferTo) }
        pem("key.pem", key.private)
        pem("cert.pem", leaf)
        pem("ca.pem", ca)
        return makeWindowsApp(dir, "inputs = [ in ], windows { signing-key = key.pem, certificate = cert.pem, $windows }")
    }

    private fun signatures(file: Path) = FileChannel.open(file).use { PEFile(it).signatures }

    /**
     * Trusts the test CA and sends timestamp requests to the local stub on whatever port it bound.
     */
    private fun builtIn(tsa: TimestampServer) = "sign = true, root-certificates = ca.pem, timestamping-server = \"http://127.0.0.1:${tsa.port}/\""

    @Test
    fun `built-in signing gives every EXE and DLL a timestamped signature by the key`() = TimestampServer(0).use { tsa ->
        val app = make(builtIn(tsa))
        for (f in listOf("hello.exe", "lib.dll")) {
            // Each file must carry exactly one signature with exactly one signer.
            val signer = signatures(app.resolve(f)).single().signerInfos.signers.single()
            // Verifying the signed attributes with the leaf's public key proves the signature was
            // made with key, and the timestamp is expected as the counter-signature among the
            // unsigned attributes.
            val sig = Signature.getInstance("SHA256withRSA").apply { initVerify(leaf); update(signer.encodedSignedAttributes) }
            assertTrue(sig.verify(signer.signature), f)
            assertNotNull(signer.unsignedAttributes?.get(CMSAttributes.counterSignature), "$f has no timestamp")
        }
    }

    @Test
    fun `a key that jsign cannot sign with stops the build`() {
        // An Ed25519 key replaces the RSA one, and the build must fail with
        // IllegalArgumentException rather than a UserError.
        key = KeyPairGenerator.getInstance("Ed25519").genKeyPair()
        leaf = cert("CN=Test Signer", key, "CN=Test CA", caKey, ca = false)
        TimestampServer(0).use { tsa -> assertThrows<IllegalArgumentException> { make(builtIn(tsa)) } }
    }

    @Test
    fun `files already signed by the same subject are skipped`() = TimestampServer(0).use { tsa ->
        val presigned = dir.resolve("in").createDirectories().resolve("pre.dll")
        javaClass.getResourceAsStream("/signing/lib.dll")!!.use { presigned.outputStream().use(it::transferTo) }
        // pre.dll is signed by the same leaf without a timestamp, so re-signing it during the
        // build would change its bytes.
        Signable.of(presigned.toFile()).use { AuthenticodeSigner(arrayOf(leaf), key.private).withTimestamping(false).sign(it) }
        val before = presigned.readBytes()
        assertArrayEquals(before, make(builtIn(tsa)).resolve("pre.dll").readBytes())
    }

    @Test
    fun `a chain that reaches no trusted root stops the build`() {
        // The JDK's trust store, the default roots, lacks the test CA.
        val e = assertThrows<UserError> { make("sign = true") }
        // The error must name the setting that governs the chain check.
        assertTrue(e.message!!.contains("app.windows.verify-certificate-chain"), e.message)
    }

    @Test
    fun `signing scripts run once per file and a failing one is a user error`() {
        val log = dir.resolve("signed.txt")
        // The escaped \$FILE reaches the shell as $FILE, and each run appends that file's path, so
        // the log holds one line per signed file.
        make("sign.scripts.binary = \"echo \$FILE >> '$log'\"")
        assertEquals(listOf("hello.exe", "lib.dll"), log.readLines().map { Path(it).name }.sorted())
        dir.resolve("out").toFile().deleteRecursively()
        // A script exiting with status 3 must surface as a UserError.
        assertThrows<UserError> { make("sign.scripts.binary = \"exit 3\"") }
    }
}

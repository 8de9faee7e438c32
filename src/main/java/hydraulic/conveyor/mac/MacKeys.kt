package hydraulic.conveyor.mac

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.optString
import hydraulic.factory.builds.Summarizable
import hydraulic.utils.error.UserError
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.util.PrivateKeyFactory

/** The Mac code signing key and certificate, and the Ed25519 key that signs Sparkle updates. */
class MacKeys(private val appConfig: AppConfig) {
    class CodeSigningKey(val privateKey: PrivateKey, val certificate: X509Certificate) : Summarizable {
        override fun summarize(): String = certificate.subjectX500Principal.name
    }

    val codeSigningKey: CodeSigningKey? by lazy { readCodeSigningKey(appConfig) }
    val canNotarizeQuick: Boolean get() = false

    /** `app.mac.sparkle-key`: a PEM (PKCS#8) Ed25519 private key file. */
    private val sparkleKeyDER: ByteArray by lazy {
        val path = UserError.verifyNotNull(appConfig.app.optString("mac.sparkle-key"),
            "Set app.mac.sparkle-key to an Ed25519 private key PEM file (openssl genpkey -algorithm ed25519).")
        val file = appConfig.path(path)
        UserError.verify(file.isRegularFile(), "app.mac.sparkle-key: $file not found.")
        val pem = file.readText()
        Base64.getMimeDecoder().decode(pem.substringAfter("-----BEGIN PRIVATE KEY-----").substringBefore("-----END"))
    }
    val sparkleSigningKey: PrivateKey get() = KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(sparkleKeyDER))
    /** The public key as Sparkle wants it: base64 of its 32 raw bytes. */
    val sparklePublicKeyAsString: String
        get() = Base64.getEncoder().encodeToString((PrivateKeyFactory.createKey(sparkleKeyDER) as Ed25519PrivateKeyParameters).generatePublicKey().encoded)
}

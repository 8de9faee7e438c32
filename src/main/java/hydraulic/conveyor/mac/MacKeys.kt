package hydraulic.conveyor.mac

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import java.security.PrivateKey
import java.security.cert.X509Certificate

/** The Mac code signing key and certificate, and the Ed25519 key that signs Sparkle updates. */
class MacKeys(private val appConfig: AppConfig) {
    class CodeSigningKey(val privateKey: PrivateKey, val certificate: X509Certificate) : Summarizable {
        override fun summarize(): String = certificate.subjectX500Principal.name
    }

    val codeSigningKey: CodeSigningKey? by lazy { readCodeSigningKey(appConfig) }
    val canNotarizeQuick: Boolean get() = false
    val sparkleSigningKey: PrivateKey get() = TODO("issue 7")
    val sparklePublicKeyAsString: String get() = TODO("issue 7")
}

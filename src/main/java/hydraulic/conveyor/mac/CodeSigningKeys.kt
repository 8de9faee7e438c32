package hydraulic.conveyor.mac

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.utils.error.UserError
import java.math.BigInteger
import java.security.KeyFactory
import java.security.cert.*
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.RSAPublicKeySpec
import java.util.Date
import kotlin.io.path.*
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.*
import org.bouncycastle.openssl.*
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** The PEM key `app.mac.signing-key` with `app.mac.certificate`, or else a self-signed certificate; null without a key. */
internal fun readCodeSigningKey(appConfig: AppConfig): MacKeys.CodeSigningKey? {
    val keyPath = appConfig.mac?.signingKey ?: return null
    UserError.verify(keyPath.exists(), "$keyPath (app.mac.signing-key) not found.")
    val pem = JcaPEMKeyConverter()
    val o = keyPath.reader().use { PEMParser(it).readObject() }
    val key = (o as? PEMKeyPair)?.let { pem.getKeyPair(it) }
    val private = key?.private ?: (o as? PrivateKeyInfo)?.let { pem.getPrivateKey(it) } ?: throw UserError("$keyPath (app.mac.signing-key) holds no PEM private key.")
    val cert = appConfig.mac.certificate?.let { p ->
        p.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
    } ?: run {
        val public = key?.public ?: (private as? RSAPrivateCrtKey)?.let { KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(it.modulus, it.publicExponent)) }
            ?: throw UserError("Name the certificate (app.mac.certificate) of $keyPath.")
        val name = X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, appConfig.displayName).build()
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now), Date(now + 3650L * 86400000), name, public)
            .build(JcaContentSignerBuilder(if (private.algorithm == "RSA") "SHA256withRSA" else "SHA256withECDSA").build(private))
        JcaX509CertificateConverter().getCertificate(holder)
    }
    return MacKeys.CodeSigningKey(private, cert)
}

package hydraulic.conveyor.mac

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.utils.error.UserError
import java.math.BigInteger
import java.security.KeyFactory
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.RSAPublicKeySpec
import java.util.Date
import kotlin.io.path.inputStream
import kotlin.io.path.reader
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The PEM key `app.mac.signing-key` with the certificate `app.mac.certificate`, or with a self-signed
 * certificate made from the key when none is named. Null when no key is named.
 */
internal fun readCodeSigningKey(appConfig: AppConfig): MacKeys.CodeSigningKey? {
    val mac = appConfig.mac ?: return null
    val keyPath = mac.signingKey ?: return null
    val converter = JcaPEMKeyConverter()
    val (privateKey, publicKey) = try {
        when (val o = keyPath.reader().use { PEMParser(it).readObject() }) {
            is PEMKeyPair -> converter.getKeyPair(o).let { it.private to it.public }
            is PrivateKeyInfo -> converter.getPrivateKey(o).let {
                it to (it as? RSAPrivateCrtKey)?.let { k -> KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(k.modulus, k.publicExponent)) }
            }
            else -> throw UserError("$keyPath (app.mac.signing-key) holds no PEM private key.")
        }
    } catch (e: java.io.IOException) {
        throw UserError("Could not read the key $keyPath (app.mac.signing-key): ${e.message}", e)
    }
    val certificate = mac.certificate?.let { p ->
        p.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
    } ?: run {
        UserError.verifyNotNull(publicKey, "Name a certificate (app.mac.certificate) for the key $keyPath: a self-signed one can be made only from an RSA key or a key pair.")
        val name = X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, appConfig.displayName).build()
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now), Date(now + 3650L * 86400000), name, publicKey)
            .build(JcaContentSignerBuilder(if (privateKey.algorithm == "RSA") "SHA256withRSA" else "SHA256withECDSA").build(privateKey))
        JcaX509CertificateConverter().getCertificate(holder)
    }
    return MacKeys.CodeSigningKey(privateKey, certificate)
}

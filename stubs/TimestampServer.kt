// Stand-in for a public Authenticode timestamp server (jsign's default mode): a base64 DER request in,
// a base64 PKCS#7 SignedData over its digest out, signed with a generated certificate.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.util.Date
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.util.encoders.Base64

class TimestampServer(port: Int) : Closeable {
    private val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * The signing certificate here is self-signed and generated anew for each instance, whereas a
     * public timestamp server signs with a certificate chained to a trusted root.
     */
    private val cert = X500Name("CN=Stand-in Timestamp Server").let { name ->
        JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000L * 3650), name, key.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(key.private))
    }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex ->
            val reply = Base64.encode(timestamp(Base64.decode(ex.requestBody.readAllBytes())))
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    /** The request is SEQUENCE { OID, ContentInfo { data, digest } }; the reply signs that digest. */
    private fun timestamp(request: ByteArray): ByteArray {
        val content = ContentInfo.getInstance(ASN1Sequence.getInstance(request).getObjectAt(1))
        val digest = ASN1OctetString.getInstance(content.content).octets
        val gen = CMSSignedDataGenerator()
        gen.addSignerInfoGenerator(JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.private, cert))
        gen.addCertificate(cert)
        return gen.generate(CMSProcessableByteArray(digest), true).encoded
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    TimestampServer(args[0].toInt())
}

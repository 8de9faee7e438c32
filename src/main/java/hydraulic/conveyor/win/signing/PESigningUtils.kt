/*
 * Reports whether a PE file already carries a signature with a certificate whose subject equals
 * the configured signing key's principal. It returns false when no signing key is configured.
 */
package hydraulic.conveyor.win.signing

import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import net.jsign.pe.PEFile
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.util.Selector

fun fileIsAlreadySignedByUs(keys: WindowsKeys, signable: Path): Boolean {
    val ourX500Name = keys.signingKey?.principal ?: return false
    FileChannel.open(signable, StandardOpenOption.READ).use {
        val matchingSignatures = PEFile(it).signatures.filter {
            val matchingCertificates = it.certificates.getMatches(object : Selector<X509CertificateHolder> {
                override fun clone(): Any = this

                // The principal's name string is parsed into an X500Name before comparing, and
                // null holders never match.
                override fun match(certHolder: X509CertificateHolder?): Boolean {
                    return if (certHolder == null) false else
                        certHolder.subject == X500Name(ourX500Name.name)
                }
            })

            matchingCertificates.any()
        }
        return matchingSignatures.any()
    }

}

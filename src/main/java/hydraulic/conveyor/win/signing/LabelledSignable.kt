package hydraulic.conveyor.win.signing

import java.security.MessageDigest
import net.jsign.DigestAlgorithm
import net.jsign.Signable
import org.bouncycastle.asn1.ASN1Object
import org.bouncycastle.cms.CMSSignedData

/** Allows us to set a custom toString on a Signable. JSign uses toString all over the place in error messages. */
class LabelledSignable(private val delegate: Signable, private val name: String) : Signable {
    /**
     * Every operation is forwarded to the delegate. Only `toString` differs.
     */
    override fun close() = delegate.close()
    override fun computeDigest(digest: MessageDigest?): ByteArray = delegate.computeDigest(digest)
    override fun createIndirectData(digestAlgorithm: DigestAlgorithm?): ASN1Object = delegate.createIndirectData(digestAlgorithm)
    override fun getSignatures(): MutableList<CMSSignedData> = delegate.signatures
    override fun save() = delegate.save()
    override fun setSignature(signature: CMSSignedData?) = delegate.setSignature(signature)
    /**
     * JSign error messages then show this label, such as the file name, instead of the delegate's
     * own description.
     */
    override fun toString(): String = name
}

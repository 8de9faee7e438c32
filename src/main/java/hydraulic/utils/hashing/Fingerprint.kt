/*
 * Hashes a file's contents for use as a fingerprint.
 */
package hydraulic.utils.hashing

import hydraulic.kotlin.utils.text.toHexString
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest

/** The SHA-256 of the file's contents, in hex. */
fun Path.fingerprint(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Streams the file through the digest into a null sink, so a large file is never held in
    // memory whole.
    DigestInputStream(Files.newInputStream(this), digest).use { it.transferTo(java.io.OutputStream.nullOutputStream()) }
    return digest.digest().toHexString()
}

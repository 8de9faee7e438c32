package hydraulic.diskcache

import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.writeText
import hydraulic.kotlin.utils.text.toHexString

/**
 * A folder of entries, each a directory named by the hash of its key. An entry is computed into a
 * scratch folder and renamed into place only when the computation succeeds.
 */
class DiskCache(val dir: Path) {
    /** How much longer than usual an entry should be kept before eviction. */
    data class EntryComputationResult(val evictionMultiplier: Double = 1.0)

    class Entry(val directory: Path) : Closeable {
        override fun close() {}
    }

    init {
        dir.createDirectories()
    }

    private fun entryDir(key: String) =
        dir.resolve(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).toHexString())

    /** Returns the entry for [key], computing it into a fresh directory on a miss. */
    fun get(key: String, compute: (Path) -> EntryComputationResult?): Entry {
        val target = entryDir(key)
        if (target.isDirectory()) return Entry(target)
        return create(key, target, compute)
    }

    /** Recomputes the entry for [key], replacing any that exists. */
    fun edit(key: String, compute: (Path) -> EntryComputationResult?): Entry = create(key, entryDir(key), compute)

    private fun create(key: String, target: Path, compute: (Path) -> EntryComputationResult?): Entry {
        val scratch = Files.createTempDirectory(dir, "tmp-")
        try {
            val result = compute(scratch) ?: EntryComputationResult()
            dir.resolve("${target.fileName}.key").writeText("$key\n\nEviction multiplier: ${result.evictionMultiplier}\n")
            if (target.isDirectory()) deleteTree(target)
            Files.move(scratch, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Throwable) {
            deleteTree(scratch)
            throw e
        }
        return Entry(target)
    }

    private fun deleteTree(p: Path) {
        if (Files.exists(p)) Files.walk(p).use { s -> s.sorted(Comparator.reverseOrder()).forEach { Files.delete(it) } }
    }
}

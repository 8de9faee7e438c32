/*
 * Rewrites the resource section of a Windows PE file: it sets the icons and the manifest and
 * removes resource types. loadFrom reads the whole file into memory. The constructor finds the
 * `.rsrc` section through the headers and parses its directory tree into nested sorted maps, which
 * the setters then edit. saveTo lays the tree out again, writes the new section where the old one
 * began, moves any `.reloc` section after it, and updates the header fields that point into the
 * moved sections.
 */
package hydraulic.conveyor.win

import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN as LE
import java.nio.channels.FileChannel
import java.util.TreeMap

/** The PE file has no `.rsrc` section to edit. */
class NoRSRCSectionException : Exception("The file has no .rsrc section")

/**
 * A resource directory: values are subdirectories or raw data.
 */
private typealias Dir = MutableMap<Any, Any>

/** Reads and rewrites the `.rsrc` tree (type → name → language → data; keys are Int ids or String names). */
@Suppress("UNCHECKED_CAST")
class PEResourceEditor private constructor(private val file: ByteBuffer) {
    companion object {
        private const val ICON = 3
        private const val GROUP_ICON = 14
        private const val VERSION = 16
        private const val MANIFEST = 24

        /**
         * Reads with positional reads until the buffer is full or the channel ends.
         */
        fun loadFrom(channel: FileChannel): PEResourceEditor {
            val buf = ByteBuffer.allocate(channel.size().toInt())
            while (buf.hasRemaining() && channel.read(buf, buf.position().toLong()) >= 0) Unit
            return PEResourceEditor(buf.order(LE))
        }

        /**
         * String names come before numeric ids, names in string order and ids ascending, which is
         * the order the directory entries are written in.
         */
        private fun newDir(): Dir = TreeMap(compareBy<Any>({ it is Int }, { it as? String }, { it as? Int }))
        /**
         * Rounds up to a multiple: align(13, 8) is 16 and align(16, 8) stays 16.
         */
        private fun align(n: Int, a: Int) = (n + a - 1) / a * a
    }

    /**
     * Offset 0x3C holds where the PE signature starts; the COFF header follows its four bytes, and
     * the optional header follows the 20-byte COFF header.
     */
    private val pe = file.getInt(0x3C)
    private val opt = pe + 24
    /**
     * Section headers are 40 bytes each and follow the optional header, whose size is at pe+20;
     * the section count is at pe+6.
     */
    private val sections = (0 until u16(pe + 6)).map { opt + u16(pe + 20) + 40 * it }
    private val rsrc = sections.firstOrNull { name(it) == ".rsrc" } ?: throw NoRSRCSectionException()
    /**
     * The section's virtual address and file offset: data entries hold virtual addresses, while
     * the tree's internal offsets are relative to the file offset.
     */
    private val rsrcVA = file.getInt(rsrc + 12)
    private val rsrcPtr = file.getInt(rsrc + 20)
    private val tree = readDir(0)

    private fun u16(at: Int) = file.getShort(at).toInt() and 0xffff
    private fun name(header: Int) = String(ByteArray(8).also { file.get(header, it) }).trimEnd('\u0000')
    private fun dir(type: Int) = tree[type] as Dir? ?: newDir()

    /**
     * Entry counts sit at +12 (named) and +14 (id), followed by 8-byte entries; a set high bit
     * marks a name offset in the first word and a subdirectory in the second.
     */
    private fun readDir(off: Int): Dir {
        val at = rsrcPtr + off
        val map = newDir()
        repeat(u16(at + 12) + u16(at + 14)) {
            val name = file.getInt(at + 16 + 8 * it)
            val target = file.getInt(at + 20 + 8 * it)
            // Names are stored as a 16-bit length followed by that many UTF-16 characters.
            val key: Any = if (name >= 0) name else (rsrcPtr + (name and Int.MAX_VALUE)).let { p ->
                String(CharArray(u16(p)) { i -> file.getChar(p + 2 + 2 * i) })
            }
            // A data entry holds the data's virtual address and size; subtracting the section's
            // address and adding its file offset locates the bytes.
            map[key] = if (target < 0) readDir(target and Int.MAX_VALUE)
                else ByteArray(file.getInt(rsrcPtr + target + 4)).also { b -> file.get(rsrcPtr + file.getInt(rsrcPtr + target) - rsrcVA, b) }
        }
        return map
    }

    /** The images of the RT_ICON resources. */
    val icons: List<ByteBuffer> get() = dir(ICON).values.map { ByteBuffer.wrap((it as Dir).values.first() as ByteArray) }

    /**
     * The lowest numeric RT_ICON id, or 1 when there are none.
     */
    val firstIconID: Int get() = dir(ICON).keys.filterIsInstance<Int>().minOrNull() ?: 1

    /** Each `.ico` becomes an RT_GROUP_ICON over its RT_ICON images, replacing all icons. */
    fun setIcons(icoFiles: List<ByteBuffer>) {
        tree.remove(ICON)
        tree.remove(GROUP_ICON)
        // Ids run on across all icon files, so a 3-image file and a 2-image file give icons 1 to 5
        // and groups 1 and 2.
        var id = 1
        icoFiles.forEachIndexed { groupIndex, buffer ->
            val bytes = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
            val ico = ByteBuffer.wrap(bytes).order(LE)
            val n = ico.getShort(4).toInt()
            // A group entry is the first 12 bytes of the icon file's 16-byte directory entry with
            // a 2-byte resource id in place of the 4-byte offset, 14 bytes in all.
            val group = ByteBuffer.allocate(6 + 14 * n).order(LE).putShort(0).putShort(1).putShort(n.toShort())
            repeat(n) {
                val e = 6 + 16 * it
                group.put(bytes, e, 12).putShort(id.toShort())
                // Bytes 8 and 12 of an entry give the image's size and its offset within the icon
                // file.
                put(ICON, id++, bytes.copyOfRange(ico.getInt(e + 12), ico.getInt(e + 12) + ico.getInt(e + 8)))
            }
            put(GROUP_ICON, groupIndex + 1, group.array())
        }
    }

    fun setManifest(xml: String) {
        tree.remove(MANIFEST)
        put(MANIFEST, 1, xml.toByteArray())
    }

    /** Removes a resource type: "Version" (RT_VERSION), or a type with that name. */
    fun removeResource(type: String) {
        tree.remove(if (type == "Version") VERSION else type)
    }

    /**
     * Each resource gets a single language, 1033.
     */
    private fun put(type: Int, id: Int, data: ByteArray) {
        (tree.getOrPut(type, ::newDir) as Dir)[id] = newDir().also { it[1033] = data /* en-US */ }
    }

    /** Directory tables, data entries, names, then data. */
    private fun encode(): ByteArray {
        // Breadth-first: directories and leaves are listed in the order their tables will be
        // written, which the offsets below rely on.
        val dirs = arrayListOf(tree)
        val leaves = ArrayList<ByteArray>()
        var i = 0
        while (i < dirs.size) dirs[i++].values.forEach { if (it is ByteArray) leaves += it else dirs += it as Dir }
        // Each table is a 16-byte header plus 8 bytes per entry; a type, an id and a language give
        // offsets 0, 24 and 48, with data entries from 72.
        val dirOffsets = dirs.runningFold(0) { o, d -> o + 16 + 8 * d.size }
        val entries = dirOffsets.last()
        var p = entries + 16 * leaves.size
        // Each distinct name is stored once, after the 16-byte data entries.
        val names = dirs.flatMap { it.keys }.filterIsInstance<String>().distinct().associateWith { p.also { _ -> p += 2 + 2 * it.length } }
        // Each data block starts on an 8-byte boundary.
        val dataOffsets = leaves.map { p = align(p, 8); p.also { _ -> p += it.size } }
        val b = ByteBuffer.allocate(p).order(LE)
        // Child tables appear in the order they were queued, so a counter starting just past the
        // root finds each one.
        var nextDir = 1
        var nextLeaf = 0
        dirs.forEachIndexed { di, d ->
            b.position(dirOffsets[di] + 12)
            b.putShort(d.keys.count { it is String }.toShort()).putShort(d.keys.count { it is Int }.toShort())
            d.forEach { (k, v) ->
                b.putInt(if (k is String) names[k]!! or Int.MIN_VALUE else k as Int)
                // Data entries are referenced by plain offset, subdirectories by offset with the
                // high bit set.
                b.putInt(if (v is ByteArray) entries + 16 * nextLeaf++ else dirOffsets[nextDir++] or Int.MIN_VALUE)
            }
        }
        // Data entries store virtual addresses, so the encoded section is valid only at rsrcVA.
        leaves.forEachIndexed { j, data -> b.putInt(entries + 16 * j, rsrcVA + dataOffsets[j]).putInt(entries + 16 * j + 4, data.size).put(dataOffsets[j], data) }
        names.forEach { (s, at) -> b.position(at); b.putShort(s.length.toShort()); s.forEach { b.putChar(it) } }
        return b.array()
    }

    /** Rebuilds `.rsrc` in place, moving any `.reloc` after it; what follows the last section (a signature) is dropped. */
    fun saveTo(channel: FileChannel) {
        val data = encode()
        val tail = sections.drop(sections.indexOf(rsrc) + 1)
        // A section after `.rsrc` other than `.reloc` stops the save before anything is written.
        if (tail.any { name(it) != ".reloc" }) throw Exception("Sections other than .reloc follow its .rsrc.")
        // Data directories start 112 bytes into a PE32+ optional header (magic 0x20b) and 96 bytes
        // into a PE32 one.
        val dd = opt + if (u16(opt) == 0x20b) 112 else 96
        val parts = ArrayList<ByteArray>()
        var ptr = rsrcPtr
        var va = rsrcVA
        for (h in listOf(rsrc) + tail) {
            val oldVA = file.getInt(h + 12)
            // The new `.rsrc` size is that of the encoded tree; later sections keep their own
            // sizes.
            val vsize = if (h == rsrc) data.size else file.getInt(h + 8)
            // Raw data is padded to the file alignment stored at opt+36.
            val raw = if (h == rsrc) data.copyOf(align(data.size, file.getInt(opt + 36)))
                else file.array().copyOfRange(file.getInt(h + 20), file.getInt(h + 20) + file.getInt(h + 16))
            // Directory entries that point into a moved section shift by as much as its virtual
            // address moved; the entry count sits just before the table.
            for (e in dd until dd + 8 * file.getInt(dd - 4) step 8)
                if (h != rsrc && file.getInt(e) - oldVA in 0 until vsize) file.putInt(e, file.getInt(e) - oldVA + va)
            file.putInt(h + 8, vsize).putInt(h + 12, va).putInt(h + 16, raw.size).putInt(h + 20, ptr)
            parts += raw
            ptr += raw.size
            // Virtual addresses advance by each size rounded up to the section alignment stored at
            // opt+32.
            va += align(vsize, file.getInt(opt + 32))
        }
        // Points the resource directory at the new tree, clears the certificate directory and the
        // COFF symbol fields, and sets the image size to the end of the last section.
        file.putInt(dd + 16, rsrcVA).putInt(dd + 20, data.size).putLong(dd + 32, 0).putLong(pe + 12, 0).putInt(opt + 56, va)
        // Everything before `.rsrc` is written back with the updated headers, then the sections,
        // and the file is cut where they end.
        channel.write(ByteBuffer.wrap(file.array(), 0, rsrcPtr), 0)
        channel.write(ByteBuffer.wrap(parts.reduce { a, b -> a + b }), rsrcPtr.toLong())
        channel.truncate(ptr.toLong())
    }
}

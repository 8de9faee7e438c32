package hydraulic.conveyor.win

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.TreeMap

/** The PE file has no `.rsrc` section to edit. */
class NoRSRCSectionException : Exception("The file has no .rsrc section")

private typealias Dir = MutableMap<Any, Any>

/**
 * Reads and rewrites the resource tree of a PE file's `.rsrc` section: type → name → language → data, where a key
 * is an Int id or a String name. [saveTo] rebuilds the section in place; only `.reloc` sections may follow it, and
 * they are moved along.
 */
@Suppress("UNCHECKED_CAST")
class PEResourceEditor private constructor(private val file: ByteBuffer) {
    companion object {
        private const val ICON = 3
        private const val GROUP_ICON = 14
        private const val VERSION = 16
        private const val MANIFEST = 24
        private const val LANG = 1033

        fun loadFrom(channel: FileChannel): PEResourceEditor {
            val buf = ByteBuffer.allocate(channel.size().toInt())
            while (buf.hasRemaining() && channel.read(buf, buf.position().toLong()) >= 0) Unit
            return PEResourceEditor(buf.order(ByteOrder.LITTLE_ENDIAN))
        }

        private fun newDir(): Dir = TreeMap(compareBy<Any>({ it is Int }, { it as? String }, { it as? Int }))
        private fun align(n: Int, a: Int) = (n + a - 1) / a * a
    }

    private val pe = file.getInt(0x3C)
    private val opt = pe + 24
    private val sections = (0 until u16(pe + 6)).map { opt + u16(pe + 20) + 40 * it }
    private val rsrc = sections.firstOrNull { name(it) == ".rsrc" } ?: throw NoRSRCSectionException()
    private val rsrcVA = file.getInt(rsrc + 12)
    private val rsrcPtr = file.getInt(rsrc + 20)
    private val tree = readDir(0)

    private fun u16(at: Int) = file.getShort(at).toInt() and 0xffff
    private fun name(header: Int) = String(ByteArray(8).also { file.get(header, it) }, Charsets.US_ASCII).trimEnd('\u0000')
    private fun dir(type: Int) = tree[type] as Dir? ?: newDir()
    private fun first(langs: Any) = (langs as Dir).values.first() as ByteArray

    private fun readDir(off: Int): Dir {
        val at = rsrcPtr + off
        val map = newDir()
        repeat(u16(at + 12) + u16(at + 14)) {
            val name = file.getInt(at + 16 + 8 * it)
            val target = file.getInt(at + 20 + 8 * it)
            val key: Any = if (name >= 0) name else (rsrcPtr + (name and Int.MAX_VALUE)).let { p ->
                String(CharArray(u16(p)) { i -> file.getChar(p + 2 + 2 * i) })
            }
            map[key] = if (target < 0) readDir(target and Int.MAX_VALUE) else {
                val entry = rsrcPtr + target
                ByteArray(file.getInt(entry + 4)).also { b -> file.get(rsrcPtr + file.getInt(entry) - rsrcVA, b) }
            }
        }
        return map
    }

    /** Each icon group as the bytes of an `.ico` file. */
    val icons: List<ByteBuffer> get() = dir(GROUP_ICON).values.map { langs ->
        val group = ByteBuffer.wrap(first(langs)).order(ByteOrder.LITTLE_ENDIAN)
        val n = group.getShort(4).toInt()
        val images = (0 until n).map { first(dir(ICON)[group.getShort(18 + 14 * it).toInt() and 0xffff]!!) }
        val ico = ByteBuffer.allocate(6 + 16 * n + images.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
        ico.putShort(0).putShort(1).putShort(n.toShort())
        var offset = 6 + 16 * n
        images.forEachIndexed { i, image -> ico.put(group.array(), 6 + 14 * i, 12).putInt(offset); offset += image.size }
        images.forEach { ico.put(it) }
        ico.flip()
    }

    /** The lowest RT_ICON id; [setIcons] numbers the images from 1. */
    val firstIconID: Int get() = dir(ICON).keys.filterIsInstance<Int>().minOrNull() ?: 1

    /** Replaces all icons: each `.ico` file becomes an RT_GROUP_ICON (ids from 1) over its RT_ICON images. */
    fun setIcons(icoFiles: List<ByteBuffer>) {
        tree.remove(ICON)
        tree.remove(GROUP_ICON)
        var id = 1
        icoFiles.forEachIndexed { groupIndex, buffer ->
            val bytes = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
            val ico = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val n = ico.getShort(4).toInt()
            val group = ByteBuffer.allocate(6 + 14 * n).order(ByteOrder.LITTLE_ENDIAN).putShort(0).putShort(1).putShort(n.toShort())
            repeat(n) {
                val e = 6 + 16 * it
                group.put(bytes, e, 12).putShort(id.toShort())
                put(ICON, id++, bytes.copyOfRange(ico.getInt(e + 12), ico.getInt(e + 12) + ico.getInt(e + 8)))
            }
            put(GROUP_ICON, groupIndex + 1, group.array())
        }
    }

    fun setManifest(xml: String) {
        tree.remove(MANIFEST)
        put(MANIFEST, 1, xml.toByteArray())
    }

    /** Removes a resource type: "Version" (RT_VERSION), or a type known by name. */
    fun removeResource(type: String) {
        tree.remove(if (type == "Version") VERSION else type)
    }

    private fun put(type: Int, id: Int, data: ByteArray) {
        (tree.getOrPut(type, ::newDir) as Dir)[id] = newDir().also { it[LANG] = data }
    }

    /** The section: all directory tables, then data entries, names, and the data itself. */
    private fun encode(): ByteArray {
        val dirs = arrayListOf(tree)
        val leaves = ArrayList<ByteArray>()
        var i = 0
        while (i < dirs.size) dirs[i++].values.forEach { if (it is ByteArray) leaves += it else dirs += it as Dir }
        val dirOffsets = dirs.runningFold(0) { o, d -> o + 16 + 8 * d.size }
        val entries = dirOffsets.last()
        var p = entries + 16 * leaves.size
        val names = dirs.flatMap { it.keys }.filterIsInstance<String>().distinct().associateWith { p.also { _ -> p += 2 + 2 * it.length } }
        val dataOffsets = leaves.map { p = align(p, 8); p.also { _ -> p += it.size } }
        val b = ByteBuffer.allocate(p).order(ByteOrder.LITTLE_ENDIAN)
        var nextDir = 1
        var nextLeaf = 0
        dirs.forEachIndexed { di, d ->
            b.position(dirOffsets[di] + 12)
            b.putShort(d.keys.count { it is String }.toShort()).putShort(d.keys.count { it is Int }.toShort())
            d.forEach { (k, v) ->
                b.putInt(if (k is String) names[k]!! or Int.MIN_VALUE else k as Int)
                b.putInt(if (v is ByteArray) entries + 16 * nextLeaf++ else dirOffsets[nextDir++] or Int.MIN_VALUE)
            }
        }
        leaves.forEachIndexed { j, data -> b.putInt(entries + 16 * j, rsrcVA + dataOffsets[j]).putInt(entries + 16 * j + 4, data.size) }
        names.forEach { (s, at) -> b.position(at); b.putShort(s.length.toShort()); s.forEach { b.putChar(it) } }
        leaves.forEachIndexed { j, data -> b.put(dataOffsets[j], data) }
        return b.array()
    }

    /**
     * Writes the file with the rebuilt `.rsrc`, fixing section sizes and addresses, the resource directory entry and
     * SizeOfImage. Anything after the last section (a signature, a symbol table) is dropped.
     */
    fun saveTo(channel: FileChannel) {
        val data = encode()
        val tail = sections.drop(sections.indexOf(rsrc) + 1)
        if (tail.any { name(it) != ".reloc" }) throw Exception("Its .rsrc section is followed by sections other than .reloc.")
        val dd = opt + if (u16(opt) == 0x20b) 112 else 96
        val sectionAlign = file.getInt(opt + 32)
        val fileAlign = file.getInt(opt + 36)
        val parts = ArrayList<ByteArray>()
        var ptr = rsrcPtr
        var va = rsrcVA
        for (h in listOf(rsrc) + tail) {
            val oldVA = file.getInt(h + 12)
            val vsize = if (h == rsrc) data.size else file.getInt(h + 8)
            val raw = if (h == rsrc) data.copyOf(align(data.size, fileAlign))
                else file.array().copyOfRange(file.getInt(h + 20), file.getInt(h + 20) + file.getInt(h + 16))
            for (e in dd until dd + 8 * file.getInt(dd - 4) step 8)
                if (h != rsrc && file.getInt(e) - oldVA in 0 until vsize) file.putInt(e, file.getInt(e) - oldVA + va)
            file.putInt(h + 8, vsize).putInt(h + 12, va).putInt(h + 16, raw.size).putInt(h + 20, ptr)
            parts += raw
            ptr += raw.size
            va += align(vsize, sectionAlign)
        }
        file.putInt(dd + 16, rsrcVA).putInt(dd + 20, data.size).putLong(dd + 32, 0).putLong(pe + 12, 0).putInt(opt + 56, va)
        channel.write(ByteBuffer.wrap(file.array(), 0, rsrcPtr), 0)
        channel.write(ByteBuffer.wrap(parts.reduce { a, b -> a + b }), rsrcPtr.toLong())
        channel.truncate(ptr.toLong())
    }
}

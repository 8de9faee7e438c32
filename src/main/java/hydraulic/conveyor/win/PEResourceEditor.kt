package hydraulic.conveyor.win

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/** The PE file has no `.rsrc` section to edit. */
class NoRSRCSectionException : Exception("The file has no .rsrc section")

/** Reads and rewrites the resource tree of a PE file's `.rsrc` section. */
class PEResourceEditor private constructor() {
    companion object {
        fun loadFrom(channel: FileChannel): PEResourceEditor = TODO("issue 3")
    }

    val icons: List<ByteBuffer> get() = TODO("issue 3")
    val firstIconID: Int get() = TODO("issue 3")

    fun setIcons(icoFiles: List<ByteBuffer>): Unit = TODO("issue 3")
    fun setManifest(xml: String): Unit = TODO("issue 3")
    fun removeResource(type: String): Unit = TODO("issue 3")
    fun saveTo(channel: FileChannel): Unit = TODO("issue 3")
}

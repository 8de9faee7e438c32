/*
 * Packs PNG files, stored as PNG-compressed entries, into one Windows icon file, reading each
 * image's size from its header.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.utils.error.UserError
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeBytes

/** Writes an `.ico` holding the PNGs as they are (those up to 256 pixels). */
internal fun writeIco(pngs: List<Path>, out: Path) {
    // Bytes 16 and 20 of a PNG hold its width and height, big-endian as ByteBuffer reads them by
    // default; wider images are dropped.
    val images = pngs.map { Files.readAllBytes(it) }.filter { ByteBuffer.wrap(it).getInt(16) <= 256 }
    UserError.verify(images.isNotEmpty(), "app.icons must list PNG files, some of at most 256x256 pixels, for the Windows icon.")
    val ico = ByteBuffer.allocate(6 + 16 * images.size + images.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
    ico.putShort(0).putShort(1).putShort(images.size.toShort())
    var offset = 6 + 16 * images.size
    for (png in images) {
        val header = ByteBuffer.wrap(png)
        // Sizes take one byte, so 256 becomes 0, which icon files read as 256.
        ico.put(header.getInt(16).toByte()).put(header.getInt(20).toByte()).putShort(0).putShort(1).putShort(32)
        ico.putInt(png.size).putInt(offset)
        offset += png.size
    }
    images.forEach { ico.put(it) }
    out.writeBytes(ico.array())
}

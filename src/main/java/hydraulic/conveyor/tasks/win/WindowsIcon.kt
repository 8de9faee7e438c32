package hydraulic.conveyor.tasks.win

import hydraulic.utils.error.UserError
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.writeBytes

/** Writes an `.ico` holding the PNGs as they are (those up to 256 pixels); with none given, a plain square. */
internal fun writeIco(pngs: List<Path>, out: Path) {
    val images = pngs.map { png ->
        Files.readAllBytes(png).also { UserError.verify(it.size > 24 && String(it, 1, 3) == "PNG", "$png is not a PNG file.") }
    }.ifEmpty { listOf(ByteArrayOutputStream().also { ImageIO.write(defaultIcon(), "png", it) }.toByteArray()) }
        .filter { ByteBuffer.wrap(it).getInt(16) <= 256 }
    UserError.verify(images.isNotEmpty(), "Windows icons are at most 256x256 pixels; app.icons has no PNG that small.")
    val ico = ByteBuffer.allocate(6 + 16 * images.size + images.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
    ico.putShort(0).putShort(1).putShort(images.size.toShort())
    var offset = 6 + 16 * images.size
    for (png in images) {
        val header = ByteBuffer.wrap(png)
        ico.put(header.getInt(16).toByte()).put(header.getInt(20).toByte()).putShort(0).putShort(1).putShort(32)
        ico.putInt(png.size).putInt(offset)
        offset += png.size
    }
    images.forEach { ico.put(it) }
    out.writeBytes(ico.array())
}

private fun defaultIcon() = BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB).also {
    it.createGraphics().run { color = Color(0x3070C0); fillRoundRect(16, 16, 224, 224, 48, 48) }
}

/*
 * Runs the icon generator's main entry point twice, once on vector art and once on the PNG that
 * the first run wrote. It checks the outputs by size, pixels and file structure: a 512-pixel PNG,
 * a multi-image ICO, an iconset folder and, when a third argument is given, a 256-pixel icon at
 * that path.
 */
package de.jalletix.app.tools

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals

class IconGeneratorTest {
    @Test
    fun `the icons are rendered from the SVG art and again from a raster file`() {
        val out = Files.createTempDirectory("icons").toFile()
        main(arrayOf("packaging/icon.svg", out.path))
        val png = ImageIO.read(File(out, "icon.png"))
        assertEquals(512, png.width)
        assertEquals(0, png.getRGB(0, 0) ushr 24, "the corner outside the rounded square stays transparent")
        assertEquals(0xFF1F6FEB.toInt(), png.getRGB(256, 256))
        val ico = ByteBuffer.wrap(File(out, "icon.ico").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Bytes 4 and 5 of an ICO header hold its image count as a little-endian short, so seven
        // sizes are expected in the file.
        assertEquals(7, ico.getShort(4).toInt())
        assertEquals(10, File(out, "icon.iconset").list()!!.size)

        val fromRaster = Files.createTempDirectory("icons-raster").toFile()
        // The third argument names an extra output path, and the assertions below expect a
        // 256-pixel PNG there.
        main(arrayOf(File(out, "icon.png").path, fromRaster.path, File(fromRaster, "res/app-icon.png").path))
        assertEquals(256, ImageIO.read(File(fromRaster, "res/app-icon.png")).width)
        // The largest iconset entry is 1024 pixels wide, upscaled from a 512-pixel raster source.
        assertEquals(1024, ImageIO.read(File(fromRaster, "icon.iconset/icon_512x512@2x.png")).width)
    }
}

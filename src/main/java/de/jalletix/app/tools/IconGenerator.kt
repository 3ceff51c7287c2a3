package de.jalletix.app.tools

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.Color
import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Point
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface
import org.jetbrains.skia.svg.SVGDOM

/**
 * Regenerates all desktop app icons from one source using Skia on the JVM.
 *
 * Source: packaging/icon.svg by default. If the source file is not SVG, it
 * is treated as raster art and drawn into a rounded tile. Outputs:
 *   <packagingDir>/icon.png       512x512
 *   [resourcePngFile]             256x256 (optional)
 *   <packagingDir>/icon.ico       multi-size 32bpp PNG-compressed ICO
 *   <packagingDir>/icon.icns      via macOS `iconutil` (only on macOS)
 *
 * Usage: IconGenerator <source> <packagingDir> [resourcePngFile]
 */
fun main(args: Array<String>) {
    val source = File(args.getOrElse(0) { "packaging/icon.svg" })
    val out = File(args.getOrElse(1) { "packaging" }).apply { mkdirs() }
    val resource = args.getOrNull(2)?.let { File(it) }

    // For SVG sources the macGrid flag is ignored; only raster art gets the inset tile and shadow.
    val png: (size: Int, macGrid: Boolean) -> ByteArray = when (source.extension.lowercase()) {
        "svg" -> { val svg = SVGDOM(Data.makeFromBytes(source.readBytes()))
            val render: (Int, Boolean) -> ByteArray = { size, _ ->
                val surface = Surface.makeRasterN32Premul(size, size)
                svg.setContainerSize(Point(1024f, 1024f))
                surface.canvas.scale(size / 1024f, size / 1024f)
                svg.render(surface.canvas)
                surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
            }
            render }
        else -> { val art = Image.makeFromEncoded(source.readBytes())
            val render: (Int, Boolean) -> ByteArray = { size, macGrid -> rasterTile(art, size, macGrid) }
            render }
    }

    File(out, "icon.png").writeBytes(png(512, false))
    resource?.let { it.parentFile.mkdirs(); it.writeBytes(png(256, false)) }

    val icoSizes = listOf(16, 24, 32, 48, 64, 128, 256)
    File(out, "icon.ico").writeBytes(ico(icoSizes.map { it to png(it, false) }))

    // Cleared first so stale PNGs from an earlier run never end up in the icns.
    val iconset = File(out, "icon.iconset").apply { deleteRecursively(); mkdirs() }
    listOf(16, 32, 128, 256, 512).forEach { base ->
        File(iconset, "icon_${base}x${base}.png").writeBytes(png(base, true))
        // Retina variants use double the pixels, e.g. 512@2x is 1024 px.
        File(iconset, "icon_${base}x${base}@2x.png").writeBytes(png(base * 2, true))
    }
    val icns = File(out, "icon.icns")
    if (System.getProperty("os.name").lowercase().contains("mac")) {
        // A non-zero exit throws here, before the iconset is deleted, so the iconset stays for
        // inspection.
        check(ProcessBuilder("iconutil", "-c", "icns", iconset.absolutePath, "-o", icns.absolutePath)
            .inheritIO().start().waitFor() == 0) { "iconutil failed" }
        iconset.deleteRecursively()
    } else {
        // Not on macOS: keep the iconset and leave the existing icon.icns untouched.
        println("Not on macOS: icon.icns not regenerated (the committed one stays); " +
            "iconset kept in ${iconset.path}")
    }
    println("Icons written to ${out.absolutePath}")
}

/**
 * Draws [art] into a rounded square tile. With [macGrid], the tile gets a
 * transparent margin of 100/1024 of the size and, from 64 px up, a soft
 * drop shadow.
 */
private fun rasterTile(art: Image, size: Int, macGrid: Boolean): ByteArray {
    val surface = Surface.makeRasterN32Premul(size, size)
    val canvas = surface.canvas
    // At 1024 px: inset 100, tile 824, corner 185. At 512 px: inset 50, tile 412, corner 92.5.
    val inset = if (macGrid) size * 100f / 1024f else 0f
    val tile = size - 2 * inset
    val corner = if (macGrid) tile * 185f / 824f else tile * 0.22f
    val rect = Rect.makeXYWH(inset, inset, tile, tile)
    val rrect = RRect.makeLTRB(rect.left, rect.top, rect.right, rect.bottom, corner)
    // Below 64 px no shadow is drawn.
    if (macGrid && size >= 64) {
        val paint = Paint().apply {
            color = Color.makeARGB(70, 0, 0, 0)
            maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, size * 10f / 1024f)
        }
        // The shadow is the tile shifted down by size*10/1024 (10 px at 1024). It is drawn before
        // the art so the art covers it.
        val shadow = RRect.makeLTRB(rect.left, rect.top + size * 10f / 1024f,
            rect.right, rect.bottom + size * 10f / 1024f, corner)
        canvas.drawRRect(shadow, paint)
    }
    // The clip rounds the art's corners. Restoring removes it so later drawing is not clipped.
    canvas.save(); canvas.clipRRect(rrect, true)
    canvas.drawImageRect(art, Rect.makeWH(art.width.toFloat(), art.height.toFloat()), rect,
        SamplingMode.CATMULL_ROM, Paint().apply { isAntiAlias = true }, true)
    canvas.restore()
    return surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
}

/** ICO with PNG-compressed image entries. */
private fun ico(images: List<Pair<Int, ByteArray>>): ByteArray {
    // The header is 6 bytes (reserved 0, type 1 = icon, image count), then one 16-byte entry per
    // image.
    val header = ByteBuffer.allocate(6 + 16 * images.size).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(0).putShort(1).putShort(images.size.toShort())
    // Image data starts right after the header, e.g. 7 images: 6 + 112 = 118.
    var offset = 6 + 16 * images.size
    for ((size, data) in images) {
        header.put(if (size >= 256) 0.toByte() else size.toByte()) // 0 == 256
            .put(if (size >= 256) 0.toByte() else size.toByte()).put(0).put(0)
            .putShort(1).putShort(32).putInt(data.size).putInt(offset)
        offset += data.size
    }
    return ByteArrayOutputStream().run {
        write(header.array()); images.forEach { write(it.second) }; toByteArray()
    }
}

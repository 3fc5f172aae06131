/*
 * Renders a region into a new image whose size is the region's size times the pixel scale, so the
 * screenshot can be sharper than the on-screen view.
 */
package com.gardedor.ws.misc

import javafx.scene.SnapshotParameters
import javafx.scene.image.WritableImage
import javafx.scene.layout.Region
import javafx.scene.transform.Transform

internal object UIMiscMakeScreenshotClosure : (Region, Double) -> WritableImage {
    override fun invoke(canvas: Region, pixelScale: Double): WritableImage {
        // Scaled sizes are rounded to the nearest integer, e.g. width 100.4 at scale 2.0 gives
        // 200.8, so 201 pixels.
        val width = Math.rint(pixelScale * canvas.width).toInt()
        val height = Math.rint(pixelScale * canvas.height).toInt()
        val image = WritableImage(width, height)

        val spa = SnapshotParameters()
        spa.transform = Transform.scale(pixelScale, pixelScale)

        return canvas.snapshot(spa, image)
    }
}

/*
 * JavaFX helpers for a node: one ties its enabled state and blur to a boolean property, and
 * another saves a PNG snapshot at twice its size. The screenshot work is queued onto the FX
 * application thread. Its outcome is reported through a callback taking an error flag and a
 * message.
 */
package com.gardedor.ws.extensions

import com.gardedor.ws.service.severe
import java.io.File
import javax.imageio.ImageIO
import java.util.concurrent.Callable
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.BooleanProperty
import javafx.embed.swing.SwingFXUtils
import javafx.scene.Node
import javafx.scene.SnapshotParameters
import javafx.scene.effect.GaussianBlur
import javafx.scene.image.WritableImage
import javafx.scene.layout.Region
import javafx.scene.transform.Transform

fun Node.bindDisableAndEffect(switcher : BooleanProperty) {
    // When the switcher is false the node is disabled and blurred; when it is true the node is
    // enabled with no effect.
    val callable = Callable<GaussianBlur?> {
        if (switcher.get()) {
            null
        } else {
            GaussianBlur()
        }
    }
    val blurBinding = Bindings.createObjectBinding(callable, switcher)
    disableProperty().bind(switcher.not())
    effectProperty().bind(blurBinding)
}

fun Node.makeScreenshot(output: File, onResult: (error: Boolean, message: String) -> Unit) {
    Platform.runLater {
        val writableImage = reScaleCanvasSnapshot(this as Region, 2.0)
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(writableImage, null), "png", output)
            onResult(false, "Image saved to ${output.name}.")
        } catch (e: Throwable) {
            severe(e = e)
            reportFailure(onResult)
        }
    }
}

private fun reportFailure(onResult: (error: Boolean, message: String) -> Unit) {
    onResult(true,"See logs for details.")
}

private fun reScaleCanvasSnapshot(canvas: Region, pixelScale: Double): WritableImage {
    // A region 300 by 200 gives a 600 by 400 image, and the scale transform fills it at that
    // resolution.
    val i = Math.rint(pixelScale * canvas.width).toInt()
    val writableImage = WritableImage(i, Math.rint(pixelScale * canvas.height).toInt())
    val spa = SnapshotParameters()
    spa.transform = Transform.scale(pixelScale, pixelScale)
    return canvas.snapshot(spa, writableImage)
}

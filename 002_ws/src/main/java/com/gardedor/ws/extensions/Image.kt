/*
 * Shows the image inside a size-by-size box, keeping its aspect ratio.
 */
package com.gardedor.ws.extensions

import javafx.scene.image.Image
import javafx.scene.image.ImageView

fun Image.toImageView(size: Int) : ImageView {
    return ImageView(this).apply {
        fitHeight = size.toDouble()
        fitWidth = fitHeight
        isPreserveRatio = true
    }
}

/*
 * Saves the flame graph pane as a PNG image and tells the user whether it worked, through a dialog
 * on the graph's root stack pane.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.misc.makeScreenshot
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo
import java.io.File

internal class UIFlameGraphExportImageClosure internal constructor(
    private val graph: UIFlameGraph
) : (File) -> Unit {
    override fun invoke(it: File) {
        // Only names ending in "png" are kept as they are, so "flame" becomes "flame.png" and
        // "flame.png" stays unchanged.
        val file = if (it.name.endsWith("png")) it else File(it.absolutePath + ".png")
        // The error flag alone picks which dialog is shown; the message string is ignored.
        makeScreenshot(file, graph.pane) { error: Boolean, _: String ->
            if (error) {
                showError(graph.rootStackPane, "Image export", "Image export failed.")
            } else {
                showInfo(graph.rootStackPane, "Image export", "Image saved successfully.")
            }
        }
    }
}

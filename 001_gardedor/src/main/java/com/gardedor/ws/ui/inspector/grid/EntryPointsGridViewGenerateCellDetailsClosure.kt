/*
 * Implements a callback taking a response result and per-method counts. On the JavaFX thread, it
 * maps each entry to a TopElement and shows the owner's rendered view as the dialog body.
 */
package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.server.ClassMethod
import com.gardedor.ws.ui.common.TopElement
import javafx.application.Platform

internal class EntryPointsGridViewGenerateCellDetailsClosure(
        private val dialog: CellDetailsView,
        private val owner: EntryPointsGridView
) : (ResponseResult, Map<ClassMethod, Int>) -> Unit {

    override
    fun invoke(responseResult: ResponseResult, map: Map<ClassMethod, Int>) {
        // Platform.runLater queues the update onto the JavaFX application thread, where scene
        // graph changes must happen.
        Platform.runLater {
            val newMap = map.map {
                val (method, count) = it

                // The count is divided by 100 as a double, so a count of 250 becomes 2.5.
                TopElement(
                        method.method.humanReadable(),
                        method.className.name,
                        count.toDouble() / 100
                )
            }

            dialog.setBody(owner.buildCellDetailsView(newMap))
        }
    }
}

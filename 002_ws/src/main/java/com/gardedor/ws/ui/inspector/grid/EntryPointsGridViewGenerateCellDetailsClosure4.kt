/*
 * Converts the top-methods result for a clicked cell into TopElements whose share is the method's
 * count divided by that cell's nCalls, so 40 of 160 gives 0.25, then sets them as the dialog body
 * on the FX thread.
 */
package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.server.ClassMethod
import com.gardedor.ws.ui.common.TopElement
import javafx.application.Platform

internal class EntryPointsGridViewGenerateCellDetailsClosure4(
    private val dialog: CellDetailsView,
    private val gridView: EntryPointsGridView,
    private val s: Cell,
) : (ResponseResult, Map<ClassMethod, Int>) -> Unit {

    override fun invoke(responseResult: ResponseResult, map: Map<ClassMethod, Int>) {
        Platform.runLater {
            val newMap = map.map {
                TopElement(
                    it.key.method.humanReadable(),
                    it.key.className.name,
                    it.value.toDouble() / s.nCalls
                )
            }
            dialog.setBody(gridView.buildCellDetailsView(newMap))
        }
    }
}

/*
 * Builds one row per exception total, giving the exception's class-name part, its package part and
 * its share of the cell's exception total. It then shows the built view in the dialog on the
 * JavaFX thread.
 */
package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.extensions.getClassNamePart
import com.gardedor.ws.extensions.getPackagePart
import com.gardedor.ws.server.TopException
import com.gardedor.ws.ui.common.TopElement
import javafx.application.Platform

internal class EntryPointsGridViewGenerateCellDetailsClosure3(
        private val dialog: CellDetailsView,
        private val owner: EntryPointsGridView,
        private val cell: Cell
) : (ResponseResult, List<TopException>) -> Unit {
    override
    fun invoke(responseResult: ResponseResult, map: List<TopException>) {
        Platform.runLater {
            val newMap = map.map {
                // For example, a total of 3 with totalExceptions of 12 gives 0.25. Because the
                // division is on a Double, a zero cell total yields Infinity or NaN instead of
                // throwing.
                TopElement(
                        getClassNamePart(it.exceptionClass.name),
                        getPackagePart(it.exceptionClass.name),
                        it.total.toDouble() / cell.totalExceptions
                )
            }

            dialog.body = owner.buildCellDetailsView(newMap)
        }
    }
}

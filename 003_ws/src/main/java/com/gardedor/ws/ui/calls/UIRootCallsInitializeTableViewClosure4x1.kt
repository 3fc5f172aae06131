/*
 * Cell-update routine for an integer column of root calls: the text is the cell's number, colored
 * red when the row's call threw an exception and black otherwise.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.RootCallWrapper
import javafx.scene.control.TableCell
import javafx.scene.paint.Color

internal object UIRootCallsInitializeTableViewClosure4x1 : Function1<TableCell<RootCallWrapper, Int>, Unit> {

    override fun invoke(cell: TableCell<RootCallWrapper, Int>) {
        val siw: RootCallWrapper = cell.tableRow.item as RootCallWrapper
        cell.textFill = when {
            siw.isExceptionThrown -> Color.RED
            else -> Color.BLACK
        }
        cell.text = cell.item.toInt().toString()
    }
}

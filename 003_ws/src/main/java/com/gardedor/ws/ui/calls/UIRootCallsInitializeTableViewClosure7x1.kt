/*
 * Formats a call-count cell of root calls with grouping separators. It adds a tooltip with the
 * total calls and the saturation percentage, and picks a text color from owner.colors by the
 * cell's share of the total.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.RootCallWrapper
import java.text.NumberFormat
import javafx.scene.control.TableCell
import javafx.scene.control.Tooltip
import javafx.scene.paint.Color

internal class UIRootCallsInitializeTableViewClosure7x1(private val owner: UIRootCalls) : Function1<TableCell<RootCallWrapper, Int>, Unit> {

    override fun invoke(cell: TableCell<RootCallWrapper, Int>) {
        val siw = cell.tableRow.item as RootCallWrapper
        cell.text = NumberFormat.getIntegerInstance().format(cell.item)
        val tooltip = cell.tooltip ?: Tooltip()
        cell.tooltip = tooltip
        val sat = cell.item.toDouble() * (100.0) / siw.rootCall.totalCallsCount.toDouble()
        cell.tooltip.text = String.format("Total Calls: " + NumberFormat.getIntegerInstance().format(siw.rootCall.totalCallsCount) + "\nSaturation: %.2f %%", sat)


        // colored cell
        val w = 100 / owner.colors.size
        // Counts below the total pick a color band. With 4 colors, w is 25, so 30 of 100 calls
        // gives 3000/100/25 = 1, which is colors[1]. The index is capped at the last color, and
        // counts at or above the total are black.
        cell.textFill = if (cell.item < siw.rootCall.totalCallsCount) {
            val colorIndex = (cell.item * 100 / siw.rootCall.totalCallsCount / w).coerceAtMost(owner.colors.size - 1)
            owner.colors[colorIndex]
        } else {
            Color.BLACK
        }
    }
}

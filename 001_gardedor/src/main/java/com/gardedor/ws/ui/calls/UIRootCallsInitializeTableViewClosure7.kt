/*
 * Builds cells for an Int count column. The text is the count, and a tooltip shows the root call's
 * total calls and the count's share of them. The text colour comes from the palette held by the
 * given UIRootCalls.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.misc.genericCellFactory
import com.gardedor.ws.model.RootCallWrapper
import java.text.NumberFormat
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.Tooltip
import javafx.scene.paint.Color
import javafx.util.Callback

class UIRootCallsInitializeTableViewClosure7(
		val calls: UIRootCalls
) : Callback<TableColumn<RootCallWrapper, Int>, TableCell<RootCallWrapper, Int>> {

	override fun call(it: TableColumn<RootCallWrapper, Int>): TableCell<RootCallWrapper, Int> {
		return genericCellFactory {
			val siw = tableRow.item as RootCallWrapper
			text = NumberFormat.getIntegerInstance().format(item)
			tooltip = tooltip ?: Tooltip()
			// The percentage is computed in floating point: 25 of 200 gives 12.50 %.
			tooltip.text = "Total Calls: ${NumberFormat.getIntegerInstance().format(siw.rootCall.totalCallsCount)}\nSaturation: %.2f %%".format(item.toDouble() * 100.0 / siw.rootCall.totalCallsCount)
			// w is the percent width of one colour bucket, using integer division: 4 colours give
			// 25.
			val w = 100 / calls.colors.size
			// pick a colour bucket by the share of total calls; full saturation is black
			textFill = if (item < siw.rootCall.totalCallsCount)
				// All integer: 25 of 200 gives 12 percent, and 12 / 25 gives bucket 0. The min
				// keeps the index on the last colour.
				calls.colors[Math.min(((item * 100 / siw.rootCall.totalCallsCount) / w), calls.colors.size - 1)]
			else
				Color.BLACK
		}
	}

}

/*
 * Builds cells for an Int column that print the value in red when the row's call threw an
 * exception and in black otherwise.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.misc.genericCellFactory
import com.gardedor.ws.model.RootCallWrapper
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.paint.Color
import javafx.util.Callback

object UIRootCallsInitializeTableViewClosure4 : Callback<TableColumn<RootCallWrapper, Int>, TableCell<RootCallWrapper, Int>> {

	override fun call(it: TableColumn<RootCallWrapper, Int>): TableCell<RootCallWrapper, Int> {
		return genericCellFactory {
			// The unchecked cast throws if the row holds no RootCallWrapper item.
			val siw = tableRow.item as RootCallWrapper
			textFill = if (siw.isExceptionThrown) Color.RED else Color.BLACK
			text = item.toInt().toString()
		}
	}

}

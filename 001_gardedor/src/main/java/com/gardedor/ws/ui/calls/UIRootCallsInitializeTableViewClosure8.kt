/*
 * Builds cells for a String method column. They show the row's short method name, with the full
 * readable name in a tooltip.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.misc.genericCellFactory
import com.gardedor.ws.model.RootCallWrapper
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.Tooltip
import javafx.util.Callback

object UIRootCallsInitializeTableViewClosure8 : Callback<TableColumn<RootCallWrapper, String>, TableCell<RootCallWrapper, String>> {

	override fun call(it: TableColumn<RootCallWrapper, String>): TableCell<RootCallWrapper, String> {
		return genericCellFactory {
			val siw = tableRow.item as RootCallWrapper
			// The text is taken from the row's wrapper, not from the cell's own item.
			text = siw.methodHumanReadableShort
			// The tooltip is created once per cell and reused.
			tooltip = tooltip ?: Tooltip()
			tooltip.text = siw.methodHumanReadable
		}
	}

}

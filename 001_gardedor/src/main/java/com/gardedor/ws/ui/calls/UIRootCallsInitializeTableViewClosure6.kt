/*
 * Builds cells for a Long column. The text is the short form from toElapsedTime, and a tooltip
 * gives the exact value as milliseconds.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.misc.genericCellFactory
import com.gardedor.ws.misc.toElapsedTime
import com.gardedor.ws.model.RootCallWrapper
import java.text.NumberFormat
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.Tooltip
import javafx.util.Callback

object UIRootCallsInitializeTableViewClosure6 : Callback<TableColumn<RootCallWrapper, Long>, TableCell<RootCallWrapper, Long>> {

	override fun call(it: TableColumn<RootCallWrapper, Long>): TableCell<RootCallWrapper, Long> {
		return genericCellFactory {
			text = item.toLong().toElapsedTime()
			// Each cell makes its tooltip once and keeps it, so later updates only replace its
			// text.
			tooltip = tooltip ?: Tooltip()
			// Grouping follows the default locale; 1234567 becomes "1,234,567 ms" in an English
			// locale.
			tooltip.text = "${NumberFormat.getIntegerInstance().format(item.toLong())} ms"
		}
	}

}

/*
 * Builds cells for a Double column whose text is the value scaled by 100, shown with two decimals.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.misc.genericCellFactory
import com.gardedor.ws.model.RootCallWrapper
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.util.Callback

object UIRootCallsInitializeTableViewClosure3 : Callback<TableColumn<RootCallWrapper, Double>, TableCell<RootCallWrapper, Double>> {

	override fun call(it: TableColumn<RootCallWrapper, Double>): TableCell<RootCallWrapper, Double> {
		return genericCellFactory {
			// 0.25 is shown as "25.00". The format uses the default locale, so the decimal
			// separator can differ.
			text = "%.2f".format(item.toDouble() * 100)
		}
	}

}

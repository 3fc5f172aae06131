/*
 * Gives each RootCallWrapper row a Double cell value: CPU time divided by duration, in a read-only
 * wrapper. A row with no value yields null.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.RootCallWrapper
import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.beans.value.ObservableValue
import javafx.scene.control.TableColumn
import javafx.util.Callback

object UIRootCallsInitializeTableViewClosure2 : Callback<TableColumn.CellDataFeatures<RootCallWrapper, Double>, ObservableValue<Double>> {

	override fun call(it: TableColumn.CellDataFeatures<RootCallWrapper, Double>): ReadOnlyObjectWrapper<Double>? {
		return it.value?.let {
			val cpu = it.cpuProperty().get()
			val dur = it.durationProperty().get()
			// Multiplying and then dividing by 100 cancels out. Zero duration gives 0.0; cpu 30
			// with dur 120 gives 0.25.
			ReadOnlyObjectWrapper((if (dur == 0L) 0.0 else (100.0 * cpu.toDouble()) / dur.toDouble()) / 100.0)
		}
	}

}

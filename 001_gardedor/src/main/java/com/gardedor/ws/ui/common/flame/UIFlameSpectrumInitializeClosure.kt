/*
 * Supplies a column value: the row's totalCPU divided by totalCalls, wrapped read-only, or null
 * when the row has no value.
 */
package com.gardedor.ws.ui.common.flame

import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.beans.value.ObservableValue
import javafx.scene.control.TableColumn
import javafx.util.Callback

internal object UIFlameSpectrumInitializeClosure : Callback<TableColumn.CellDataFeatures<FlameNodeShare, Long>, ObservableValue<Long>>{
  override fun call(it: TableColumn.CellDataFeatures<FlameNodeShare, Long>): ReadOnlyObjectWrapper<Long>? {
    val value = it.value
    if (value != null){
      // Long division truncates; for example, totalCPU 10 over 3 calls gives 3.
      val avg = value.totalCPU / value.totalCalls
      return ReadOnlyObjectWrapper<Long>(avg)
    }else{
      return null
    }
  }
}

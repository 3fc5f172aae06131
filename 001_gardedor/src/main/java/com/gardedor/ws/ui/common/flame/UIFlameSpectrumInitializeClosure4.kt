/*
 * Cell factory for a Long column that passes IntegerCellUpdate to genericCellFactory and returns
 * the cell it builds.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.misc.genericCellFactory
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.util.Callback

internal object UIFlameSpectrumInitializeClosure4 : Callback<TableColumn<FlameNodeShare, Long>, TableCell<FlameNodeShare, Long>> {
  override fun call(it: TableColumn<FlameNodeShare, Long>): TableCell<FlameNodeShare, Long> {
    return genericCellFactory(IntegerCellUpdate)
  }
}

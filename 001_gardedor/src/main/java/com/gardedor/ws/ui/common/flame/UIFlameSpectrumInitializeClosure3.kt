/*
 * Cell factory for the class-name column: each call hands ClassNameCellUpdate to
 * genericCellFactory and returns its cell, ignoring the column argument.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.misc.genericCellFactory
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.util.Callback

internal object UIFlameSpectrumInitializeClosure3 : Callback<TableColumn<FlameNodeShare, String>, TableCell<FlameNodeShare, String>> {
  override fun call(it: TableColumn<FlameNodeShare, String>): TableCell<FlameNodeShare, String> {
    return genericCellFactory(ClassNameCellUpdate)
  }
}

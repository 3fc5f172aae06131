/*
 * Shows the cell's string as its text, with the row's FlameNodeShare className as tooltip; the row
 * item must be a FlameNodeShare.
 */
package com.gardedor.ws.ui.common.flame

import javafx.scene.control.TableCell
import javafx.scene.control.Tooltip

internal object ClassNameCellUpdate : (TableCell<FlameNodeShare, String>) -> Unit {

  override fun invoke(cell: TableCell<FlameNodeShare, String>) {
    val node = cell.tableRow.item as FlameNodeShare
    cell.text = cell.item
    cell.tooltip = Tooltip(node.className)
  }
}

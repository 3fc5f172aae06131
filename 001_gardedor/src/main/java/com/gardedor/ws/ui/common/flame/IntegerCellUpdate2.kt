/*
 * Renders a Long cell as locale-formatted integer text, using a fresh NumberFormat on every update
 * call.
 */
package com.gardedor.ws.ui.common.flame

import java.text.NumberFormat
import javafx.scene.control.TableCell

internal object IntegerCellUpdate2: (TableCell<FlameNodeShare, Long>) -> Unit {

  override fun invoke(cell: TableCell<FlameNodeShare, Long>) {
    val formatter = NumberFormat.getIntegerInstance()
    cell.text = formatter.format(cell.item)
  }
}

/*
 * A cell factory for Long columns of the error tree table: each cell shows its value as a
 * locale-formatted integer, so 1234567 shows as 1,234,567 in an English locale.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.misc.genericTreeCellFactory
import java.text.NumberFormat
import javafx.scene.control.TreeTableCell
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

internal object UIErrorsInitializeClosure : Callback<TreeTableColumn<UIErrors.ErrorEntry, Long>, TreeTableCell<UIErrors.ErrorEntry, Long>> {
    override fun call(it: TreeTableColumn<UIErrors.ErrorEntry, Long>): TreeTableCell<UIErrors.ErrorEntry, Long> = genericTreeCellFactory<UIErrors.ErrorEntry, Long> {
        text = NumberFormat.getIntegerInstance().format(item)
    }
}

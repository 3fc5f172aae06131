/*
 * Cell factory for a Long column of AttachedAgent rows. Each generated cell shows its value as a
 * whole number with grouping separators.
 */
package com.gardedor.ws.ui.online

import java.text.NumberFormat
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.util.Callback
import com.gardedor.ws.misc.genericCellFactory
import com.gardedor.ws.model.Galaxy

internal object UIOnlineStageOpenDetailsClosure3 : Callback<TableColumn<Galaxy.AttachedAgent, Long>, TableCell<Galaxy.AttachedAgent, Long>> {
    override fun call(column: TableColumn<Galaxy.AttachedAgent, Long>?): TableCell<Galaxy.AttachedAgent, Long> =
            genericCellFactory {
                // In a US default locale, 1000 is shown as "1,000". The NumberFormat is taken from
                // the default locale on each update.
                text = NumberFormat.getIntegerInstance().format(item)
            }
}

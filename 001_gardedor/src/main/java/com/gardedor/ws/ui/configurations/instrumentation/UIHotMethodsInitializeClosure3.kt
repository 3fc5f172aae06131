/*
 * Cell factory for a Long column of HotMethod rows that shows the value through toSI. The exact
 * number goes in a tooltip. Both text and tooltip are reset on every update because the table
 * reuses cells.
 */
package com.gardedor.ws.ui.configurations.instrumentation

import com.gardedor.ws.misc.toSI

import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.Tooltip
import javafx.util.Callback

internal object UIHotMethodsInitializeClosure3 : Callback<TableColumn<UIHotMethods.HotMethod, Long>, TableCell<UIHotMethods.HotMethod, Long>> {
    override fun call(it: TableColumn<UIHotMethods.HotMethod, Long>): TableCell<UIHotMethods.HotMethod, Long> {
        // Shows the value with SI prefix, the exact value in the tooltip
        return object : TableCell<UIHotMethods.HotMethod, Long>() {
            override fun updateItem(item: Long?, empty: Boolean) {
                super.updateItem(item, empty)
                if (empty || item == null) {
                    this.text = null
                    // A reused cell that turns empty must drop its tooltip too, or hovering it
                    // would show an earlier row's number.
                    this.tooltip = null
                } else {
                    this.text = item.toSI()
                    // Long.toString gives every digit, so the tooltip holds the exact count
                    // whatever toSI displays.
                    this.tooltip = Tooltip(item.toString())
                }
            }

        }
    }
}

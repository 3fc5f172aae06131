/*
 * Cell factory for a Double column of HotMethod rows that shows each value as a percentage with
 * one decimal place. Empty or null cells get no text.
 */
package com.gardedor.ws.ui.configurations.instrumentation

import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.util.Callback

internal object UIHotMethodsInitializeClosure4 : Callback<TableColumn<UIHotMethods.HotMethod, Double>, TableCell<UIHotMethods.HotMethod, Double>> {
    override fun call(it: TableColumn<UIHotMethods.HotMethod, Double>): TableCell<UIHotMethods.HotMethod, Double> {
        // Shows the value as a percentage
        return object : TableCell<UIHotMethods.HotMethod, Double>() {
            override fun updateItem(item: Double?, empty: Boolean) {
                super.updateItem(item, empty)
                if (empty || item == null) {
                    this.text = null
                } else {
                    // The value is taken as already in percent, so 12.34 shows as "12.3 %". "%%"
                    // prints a literal percent sign, and the default locale may print a comma as
                    // the decimal separator.
                    this.text = String.format("%.1f %%", item)
                }
            }

        }
    }
}

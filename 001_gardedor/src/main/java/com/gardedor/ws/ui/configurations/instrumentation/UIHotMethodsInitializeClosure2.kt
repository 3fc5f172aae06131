/*
 * Cell factory for a Long column of HotMethod rows that shows each value as a date. Every call
 * builds a new cell, and the table reuses cells across rows, so updateItem must set the text on
 * every call.
 */
package com.gardedor.ws.ui.configurations.instrumentation

import java.util.Date

import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.util.Callback

internal object UIHotMethodsInitializeClosure2 : Callback<TableColumn<UIHotMethods.HotMethod, Long>, TableCell<UIHotMethods.HotMethod, Long>> {
    override fun call(it: TableColumn<UIHotMethods.HotMethod, Long>): TableCell<UIHotMethods.HotMethod, Long> {
        // Renders the timestamp as a date
        return object : TableCell<UIHotMethods.HotMethod, Long>() {
            override fun updateItem(item: Long?, empty: Boolean) {
                super.updateItem(item, empty)
                // Clearing the text for an empty or null cell stops a reused cell from showing an
                // earlier row's date.
                if (empty || item == null) {
                    this.text = null
                } else {
                    // Date(item) reads the value as milliseconds since the epoch, and toString
                    // uses the JVM's default time zone.
                    this.text = Date(item).toString()
                }
            }

        }
    }
}

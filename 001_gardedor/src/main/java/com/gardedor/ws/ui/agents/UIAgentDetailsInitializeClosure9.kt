/*
 * Builds table cells for a String column of class-loader status rows. Each cell shows the value as
 * text and colours it by status.
 */
package com.gardedor.ws.ui.agents

import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.util.Callback

internal object UIAgentDetailsInitializeClosure9 : Callback<TableColumn<UIAgentDetails.ClassLoaderStatus, String>, TableCell<UIAgentDetails.ClassLoaderStatus, String>> {
    override fun call(column: TableColumn<UIAgentDetails.ClassLoaderStatus, String>): TableCell<UIAgentDetails.ClassLoaderStatus, String> {

        return object : TableCell<UIAgentDetails.ClassLoaderStatus, String>() {
            override fun updateItem(item: String?, empty: Boolean) {
                super.updateItem(item, empty)
                // Text and style are set only for non-empty cells; isEmpty reflects the state that
                // super.updateItem has just applied.
                if (!isEmpty) {
                    text = item
                    // The match is exact and case-sensitive. "INSTRUM" gets the teal accent, while
                    // "instrum" or any other value falls back to the theme's inner text colour.
                    style = when (item) {
                        "INSTRUM" -> "-fx-text-fill: #00bfa5"
                        else -> "-fx-text-fill: -fx-text-inner-color"
                    }
                }
            }
        }
    }
}

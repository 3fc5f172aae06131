/*
 * Creates a RuleCell for each cell request and passes itself in, so the cell can reach the
 * configuration. Each cell's width follows the rules box minus 24, so a 400-pixel box gives
 * 376-pixel cells.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.Rule

import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

class UIDraftConfigurationInitializeClosure6(val configuration: UIDraftConfiguration) :
    Callback<ListView<Rule>, ListCell<Rule>> {
    override fun call(listView: ListView<Rule>?): ListCell<Rule> {
        val cell = RuleCell(this)
        // Cells follow the width of the rules box, leaving a margin
        cell.prefWidthProperty().bind(configuration.rulesVBox.widthProperty().subtract(24.0))
        return cell
    }
}

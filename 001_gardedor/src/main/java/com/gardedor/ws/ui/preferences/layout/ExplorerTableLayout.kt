/*
 * Holds the explorer table's split-pane divider position, orientation and per-column width and
 * visibility as JavaFX properties, seeded with defaults. store writes them under a child node
 * named after the class. load expects to be handed that child node itself, as Layout.load does,
 * and reads the same keys back. Column entries go through storeColumns and loadColumns in a nested
 * columns node.
 */
package com.gardedor.ws.ui.preferences.layout

import java.util.prefs.Preferences

import javafx.beans.property.DoubleProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.Orientation

class ExplorerTableLayout : AppLayout {

    val tableColumns = HashMap<String, TableColumnLayout>()
    /**
     * Default for the orientation flag on load; true maps to HORIZONTAL, matching how store
     * encodes it.
     */
    private val SPLIT_HORIZONTAL = true
    private val DEFAULT_MAIN_SPLIT_DIV_POSITION = 0.8

    val splitPanePosition: DoubleProperty = SimpleDoubleProperty(DEFAULT_MAIN_SPLIT_DIV_POSITION)
    val splitPaneOrientation: ObjectProperty<Orientation> = SimpleObjectProperty<Orientation>(Orientation.HORIZONTAL)

    override fun getId() = ROOT

    companion object {
        private val ROOT = ExplorerTableLayout::class.java.simpleName
    }

    init {
        // Each key must equal the column's id, because loadColumns matches stored child node names
        // against these keys.
        tableColumns.put("errorsCol", TableColumnLayout("errorsCol"))
        tableColumns.put("agentsCol", TableColumnLayout("agentsCol"))
        tableColumns.put("threadCol", TableColumnLayout("threadCol"))
        tableColumns.put("classCol", TableColumnLayout("classCol"))
        tableColumns.put("registeredCol", TableColumnLayout("registeredCol"))
        tableColumns.put("totalCol", TableColumnLayout("totalCol"))
        tableColumns.put("durationCol", TableColumnLayout("durationCol"))
        tableColumns.put("cpuCol", TableColumnLayout("cpuCol"))
        tableColumns.put("methodCol", TableColumnLayout("methodCol"))
        tableColumns.put("timeCol", TableColumnLayout("timeCol"))
        tableColumns.put("paramsCol", TableColumnLayout("paramsCol"))
    }

    override fun store(parent: Preferences) {
        val myNode = parent.node(ROOT)
        myNode.putDouble("splitPanePosition", splitPanePosition.get())
        // Orientation is saved as a boolean: true for HORIZONTAL and false for any other value,
        // which load turns back into VERTICAL.
        myNode.putBoolean("splitPaneOrientation", splitPaneOrientation.get() == Orientation.HORIZONTAL)

        val columnsNode = myNode.node(COLUMNS)
        storeColumns(tableColumns.values, columnsNode)
    }

    override fun load(root: Preferences) {

        val columnsNode = root.node(COLUMNS)

        splitPanePosition.set(root.getDouble("splitPanePosition", DEFAULT_MAIN_SPLIT_DIV_POSITION))

        // splitPaneOrientation
        if (root.getBoolean("splitPaneOrientation", SPLIT_HORIZONTAL)) {
            splitPaneOrientation.set(Orientation.HORIZONTAL)
        } else {
            splitPaneOrientation.set(Orientation.VERTICAL)
        }

        // With the eleven columns registered in init, a stored column node that lacks a percentage
        // gets 1/11, about 0.091. Columns with no stored node keep their current width.
        loadColumns(columnsNode, tableColumns, 1.0 / tableColumns.size)
    }
}

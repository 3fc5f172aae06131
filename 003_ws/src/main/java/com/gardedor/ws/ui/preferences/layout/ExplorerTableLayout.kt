/*
 * Saves the explorer view's split-pane divider position, split orientation and per-column layouts
 * to java.util.prefs, and restores them. store writes into a child node named by id, but load
 * reads the same keys directly from the node it is given. So load must receive that child node for
 * the values to match. Column entries go to a "columns" sub-node through storeColumns and
 * loadColumns.
 */
package com.gardedor.ws.ui.preferences.layout

import java.util.prefs.Preferences

import javafx.beans.property.DoubleProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.Orientation

class ExplorerTableLayout : AppLayout {

    companion object {
        private const val SPLIT_HORIZONTAL = true

        private const val DEFAULT_MAIN_SPLIT_DIV_POSITION = 0.8

        private val ROOT = ExplorerTableLayout::class.java.simpleName
    }

    override val id: String
        get() = ROOT

    /**
     * Each key is the same string the TableColumnLayout carries as its id. Widths stay at the
     * TableColumnLayout default until load runs.
     */
    val tableColumns = HashMap<String, TableColumnLayout>()

    override fun store(parent: Preferences) {
        val myNode = parent.node(id)

        myNode.putDouble("splitPanePosition", splitPanePosition.get())
        // Orientation is kept as a boolean: true means HORIZONTAL, and load maps false to
        // VERTICAL.
        myNode.putBoolean("splitPaneOrientation", splitPaneOrientation.get() == Orientation.HORIZONTAL)

        val columnsNode = myNode.node("columns")
        storeColumns(tableColumns.values, columnsNode)
    }

    override fun load(root: Preferences) {
        val columnsNode = root.node("columns")

        splitPanePosition.set(root.getDouble("splitPanePosition", DEFAULT_MAIN_SPLIT_DIV_POSITION))
        if (root.getBoolean("splitPaneOrientation", SPLIT_HORIZONTAL)) {
            splitPaneOrientation.set(Orientation.HORIZONTAL)
        } else {
            splitPaneOrientation.set(Orientation.VERTICAL)
        }

        // With the eleven columns added in init, the default share is 1.0 / 11, about 0.091. An
        // empty map would give Infinity rather than throw.
        loadColumns(columnsNode, tableColumns, 1.0 / tableColumns.size)
    }

    /**
     * The properties declared below this block are initialized after it runs, so this block must
     * not read them.
     */
    init {
        tableColumns["errorsCol"] = TableColumnLayout("errorsCol")

        tableColumns["agentsCol"] = TableColumnLayout("agentsCol")
        tableColumns["threadCol"] = TableColumnLayout("threadCol")
        tableColumns["classCol"] = TableColumnLayout("classCol")

        tableColumns["registeredCol"] = TableColumnLayout("registeredCol")
        tableColumns["totalCol"] = TableColumnLayout("totalCol")
        tableColumns["durationCol"] = TableColumnLayout("durationCol")
        tableColumns["cpuCol"] = TableColumnLayout("cpuCol")

        tableColumns["methodCol"] = TableColumnLayout("methodCol")
        tableColumns["timeCol"] = TableColumnLayout("timeCol")
        tableColumns["paramsCol"] = TableColumnLayout("paramsCol")
    }

    val splitPanePosition: DoubleProperty = SimpleDoubleProperty(DEFAULT_MAIN_SPLIT_DIV_POSITION)
    val splitPaneOrientation: ObjectProperty<Orientation> = SimpleObjectProperty(Orientation.HORIZONTAL)

}

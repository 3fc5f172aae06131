/*
 * Holds the super-invocation stage's window size, split-pane divider position and per-column width
 * and visibility as JavaFX properties. Construction seeds six columns and spreads the width evenly
 * among them. store writes everything under a child node named after the class. load expects that
 * child node itself and falls back to the defaults for any missing key.
 */
package com.gardedor.ws.ui.preferences.layout

import java.util.prefs.Preferences

import javafx.beans.property.DoubleProperty
import javafx.beans.property.SimpleDoubleProperty

class SuperInvocationStageLayout : AppLayout {

    private val DEFAULT_STAGE_WIDTH: Double = 800.0
    private val DEFAULT_STAGE_HEIGHT: Double = 700.0
    private val DEFAULT_MAIN_SPLIT_DIV_POSITION = 0.5

    override fun getId() = ROOT

    companion object {
        private val ROOT = SuperInvocationStageLayout::class.java.simpleName
    }

    val stageWidth: DoubleProperty = SimpleDoubleProperty(DEFAULT_STAGE_WIDTH)
    val stageHeight: DoubleProperty = SimpleDoubleProperty(DEFAULT_STAGE_HEIGHT)
    val splitPanePosition: DoubleProperty = SimpleDoubleProperty(DEFAULT_MAIN_SPLIT_DIV_POSITION)
    val tableColumns = HashMap<String, TableColumnLayout>()

    /**
     * Computed from the current map size at each call, so it is 1/6, about 0.167, once init has
     * registered the six columns.
     */
    private fun defaultColumnsPercentage() = 1.0 / tableColumns.size

    override fun store(parent: Preferences) {
        val preferences = parent.node(ROOT)
        preferences.putDouble("stageWidth", stageWidth.get())
        preferences.putDouble("stageHeight", stageHeight.get())
        preferences.putDouble("splitPanePosition", splitPanePosition.get())

        val columnsNode = preferences.node(COLUMNS)
        storeColumns(tableColumns.values, columnsNode)
    }

    override fun load(root: Preferences) {
        stageWidth.set(root.getDouble("stageWidth", DEFAULT_STAGE_WIDTH))
        stageHeight.set(root.getDouble("stageHeight", DEFAULT_STAGE_HEIGHT))
        splitPanePosition.set(root.getDouble("splitPanePosition", DEFAULT_MAIN_SPLIT_DIV_POSITION))

        val columnsNode = root.node(COLUMNS)

        loadColumns(columnsNode, tableColumns, defaultColumnsPercentage())
    }

    /**
     * This block must stay below the tableColumns initializer, since Kotlin runs initializers in
     * declaration order and the map would not exist yet if this ran earlier.
     */
    init {
        // initialize tables here
        tableColumns.put("componentCol", TableColumnLayout("componentCol"))
        tableColumns.put("errorsCol", TableColumnLayout("errorsCol"))
        tableColumns.put("cpuCol", TableColumnLayout("cpuCol"))
        tableColumns.put("durationCol", TableColumnLayout("durationCol"))
        tableColumns.put("timeCol", TableColumnLayout("timeCol"))
        tableColumns.put("paramsCol", TableColumnLayout("paramsCol"))

        // default column width percentage
        for (tcl in tableColumns.values)
            tcl.widthPercentage.set(defaultColumnsPercentage())
    }
}

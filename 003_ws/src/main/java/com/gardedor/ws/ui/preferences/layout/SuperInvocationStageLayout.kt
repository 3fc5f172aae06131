/*
 * Saves a stage's width and height, its split-pane divider position and six column layouts to
 * java.util.prefs, and restores them. store writes under parent.node(id), while load reads keys
 * directly from its argument, so load expects that child node. Column widths start as equal shares
 * of the column count, and the same share is passed to loadColumns as its default percentage.
 */
package com.gardedor.ws.ui.preferences.layout

import java.util.prefs.Preferences

import javafx.beans.property.DoubleProperty
import javafx.beans.property.SimpleDoubleProperty

class SuperInvocationStageLayout : AppLayout {

    private val DEFAULT_STAGE_WIDTH = 800.0
    private val DEFAULT_STAGE_HEIGHT = 700.0
    private val DEFAULT_MAIN_SPLIT_DIV_POSITION = 0.5

    private val ROOT = SuperInvocationStageLayout::class.java.simpleName

    val stageWidth: DoubleProperty = SimpleDoubleProperty(DEFAULT_STAGE_WIDTH)
    val stageHeight: DoubleProperty = SimpleDoubleProperty(DEFAULT_STAGE_HEIGHT)
    val splitPanePosition: DoubleProperty = SimpleDoubleProperty(DEFAULT_MAIN_SPLIT_DIV_POSITION)

    val tableColumns = HashMap<String, TableColumnLayout>()

    /**
     * The share is recomputed from the current map size on each call: six columns give 1.0 / 6,
     * about 0.167.
     */
    private fun defaultColumnsPercentage(): Double {
        return 1.0 / tableColumns.size
    }

    override fun store(parent: Preferences) {
        val preferences = parent.node(id)

        preferences.putDouble("stageWidth", stageWidth.get())
        preferences.putDouble("stageHeight", stageHeight.get())

        preferences.putDouble("splitPanePosition", splitPanePosition.get())

        val columnsNode = preferences.node("columns")
        storeColumns(tableColumns.values, columnsNode)
    }

    override fun load(root: Preferences) {
        stageWidth.set(root.getDouble("stageWidth", DEFAULT_STAGE_WIDTH))
        stageHeight.set(root.getDouble("stageHeight", DEFAULT_STAGE_HEIGHT))

        splitPanePosition.set(root.getDouble("splitPanePosition", DEFAULT_MAIN_SPLIT_DIV_POSITION))

        val columnsNode = root.node("columns")
        loadColumns(columnsNode, tableColumns, defaultColumnsPercentage())
    }

    init {
        tableColumns["componentCol"] = TableColumnLayout("componentCol")
        tableColumns["errorsCol"] = TableColumnLayout("errorsCol")
        tableColumns["cpuCol"] = TableColumnLayout("cpuCol")
        tableColumns["durationCol"] = TableColumnLayout("durationCol")
        tableColumns["timeCol"] = TableColumnLayout("timeCol")
        tableColumns["paramsCol"] = TableColumnLayout("paramsCol")

        // This runs after all six entries exist, so each column gets 1/6 and not a share taken
        // from a partly filled map.
        for (tcl in tableColumns.values) {
            tcl.widthPercentage.set(defaultColumnsPercentage())
        }
    }

    override val id: String
        get() = ROOT
}

/*
 * Persists a collection of column layouts as one child node per column id, each holding a
 * percentage and a visibility key. It restores them by walking those child nodes.
 */
@file:JvmName("TableColumnLayoutKt")

package com.gardedor.ws.ui.preferences.layout

import com.gardedor.ws.service.severe

import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences

const val COLUMNS = "columns"

fun storeColumns(
    columns: Collection<TableColumnLayout>,
    columnsNode: Preferences
) {
    for (tcl in columns) {
        val cNode = columnsNode.node(tcl.id)
        cNode.putDouble("percentage", tcl.widthPercentage.get())
        cNode.putBoolean("visibility", tcl.visible.get())
    }
}

fun loadColumns(
    columnsNode: Preferences,
    tableColumns: Map<String, TableColumnLayout>,
    defaultColumnsPercentage: Double
) {
    try {

        for (tNodeName in columnsNode.childrenNames()) {
            val cNode = columnsNode.node(tNodeName)
            // Stored nodes whose name matches no registered column are skipped.
            val tcl = tableColumns[tNodeName]
            if (tcl != null) {
                tcl.widthPercentage.set(cNode.getDouble("percentage", defaultColumnsPercentage))
                // A missing visibility key leaves the column's current visibility unchanged.
                tcl.visible.set(cNode.getBoolean("visibility", tcl.visible.get()))
            }
        }

    } catch (e: BackingStoreException) {
        severe(e = e)
    }
}

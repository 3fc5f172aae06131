/*
 * Builds a centred "NO DATA FOUND" box, appends it to the given pane and returns it to the caller.
 */
package com.gardedor.ws.ui

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

fun noDataView(sp: Pane, extraStyle: String? = null): VBox {
    val l = Label("NO DATA FOUND")
    l.styleClass.add("empty-title")
    return VBox().apply {
        toFront()
        // extraStyle comes after the default background, so its declarations win over it; null
        // adds nothing.
        style = "-fx-background-color: -gardedor-bg-steel2; ${extraStyle ?: ""}"
        alignment = Pos.CENTER
        children.add(StackPane().apply {
            alignment = Pos.CENTER
            children.addAll(l)
        })
        VBox.setVgrow(this, Priority.ALWAYS)
        sp.children.add(this)
    }
}

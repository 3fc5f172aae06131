/*
 * Builds a grey "NO DATA FOUND" placeholder: the bold label sits in a centring StackPane inside a
 * VBox, which is appended to the given pane and returned.
 */
package com.gardedor.ws.ui

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

@Suppress("UNUSED")
inline fun noDataView(sp: Pane, extraStyle:String?=null): VBox {
    val l = Label("NO DATA FOUND").apply {
        style = "-fx-font-size: 20px; -fx-font-weight: bold; -fx-background-color: #dddddd; -fx-padding: 12px;"
    }

    val vb = VBox().apply {
        toFront()
        // Caller styles follow the base background, so they can override it; a null extraStyle
        // adds nothing.
        style = "-fx-background-color: #dddddd; ${extraStyle.orEmpty()}"
        alignment = Pos.CENTER
    }

    val l_container = StackPane().apply {
        alignment = Pos.CENTER
        children.addAll(l)
    }

    vb.children.add(l_container)
    VBox.setVgrow(vb, Priority.ALWAYS)
    sp.children.add(vb)
    return vb
}

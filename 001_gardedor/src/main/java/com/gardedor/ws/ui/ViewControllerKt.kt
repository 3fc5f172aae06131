/*
 * Builds a grey box that shows NO DATA FOUND centered, adds it to the given pane and returns it.
 */
@file:JvmName("ViewControllerKt")

package com.gardedor.ws.ui

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * Adds a centered "NO DATA FOUND" placeholder to [sp] and returns it.
 */
fun noDataView(sp: Pane, extraStyle: String? = null) : VBox {
    val l = Label("NO DATA FOUND").apply {
        style = "-fx-font-size: 20px; -fx-font-weight: bold; -fx-background-color: #dddddd; -fx-padding: 12px;"
    }
    return VBox().apply {
        toFront()
        // extraStyle comes after the grey background, so its rules can override it; null adds
        // nothing.
        style = "-fx-background-color: #dddddd; ${extraStyle ?: ""}"; alignment = Pos.CENTER
        children += StackPane().apply { alignment = Pos.CENTER; children.addAll(l) }
        // This vertical growth takes effect only when the parent pane is a VBox.
        VBox.setVgrow(this, Priority.ALWAYS)
    }.also {
        sp.children.add(it)
    }
}

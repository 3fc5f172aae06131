/*
 * Builds a centred VBox placeholder holding a title label and a wrapping description label bound
 * to descriptionText, with an optional steel background.
 */
package com.gardedor.ws.ui.common

import javafx.beans.property.SimpleStringProperty
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.VBox

class EmptyPane(
    title: String,
    description: String? = null,
    isOpaque: Boolean = true
) {
    val root = VBox()

    private val titleLabel = Label(title)
    val descriptionText = SimpleStringProperty(description ?: "")

    init {
        root.alignment = Pos.CENTER
        if (isOpaque)
            root.style = "-fx-background-color: -gardedor-bg-steel2;"

        val desc = Label().apply {
            styleClass += "empty-desc"
            isWrapText = true
            // Visibility is decided once from the constructor argument, so setting descriptionText
            // later leaves the label hidden if no description was given.
            visibleProperty().value = description != null
            textProperty().bind(descriptionText)
        }

        root.children.addAll(titleLabel, desc)
        titleLabel.styleClass += "empty-title"
    }

}

/*
 * Shows a placeholder panel loaded from FXML with a title and an optional description. It paints a
 * steel background unless isOpaque is false.
 */
package com.gardedor.ws.ui

import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.VBox

class EmptyView(private val title: String, private val description: String? = null, private val isOpaque: Boolean = true) : View("Empty") {
    override val root: Parent by fxml()

    @FXML
    private lateinit var uiMain: VBox

    @FXML
    private lateinit var titleLabel: Label

    @FXML
    private lateinit var descriptionText: Label

    override fun initialize() {
        if (isOpaque) {
            uiMain.style = "-fx-background-color: -gardedor-bg-steel2;"
        }

        // The description label is hidden when description is null, so a title-only panel shows no
        // empty line.
        descriptionText.isVisible = description != null
        descriptionText.text = description
        descriptionText.isWrapText = true
        titleLabel.text = title
    }
}

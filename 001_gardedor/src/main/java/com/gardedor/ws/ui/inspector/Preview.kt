/*
 * Builds a titled preview card that shows a busy indicator until a main view or a no-data pane is
 * supplied. The busy state starts in initialize. setView and setNoDataView end it and fill the
 * graph area. setSubView only appends to the extra box. All three run their changes through
 * Platform.runLater, so callers off the JavaFX thread can use them. The expand icon shows only
 * when an onViewExpand callback was given.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UIBusy
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class Preview(private val name : String, private val description: String = "" , private val onViewExpand: (() -> Unit)? = null) : ViewController("inspector/Preview") {

    @FXML
    private lateinit var rootPane : StackPane

    @FXML
    private lateinit var graphPane : HBox

    @FXML
    private lateinit var title : Label

    @FXML
    private lateinit var desc : Label

    @FXML
    private lateinit var extraBox : VBox

    @FXML
    private lateinit var expandImage : ImageView

    private val busy = UIBusy()

    override val root: Parent by fxml()

    override fun initialize() {
        title.text = name
        desc.text = description
        expandImage.isVisible = onViewExpand != null
        // The busy overlay stays up until setView or setNoDataView ends it; setSubView does not
        // end it.
        busy.startBusy(rootPane, graphPane)
    }

    fun setNoDataView(title : String? = null) {
        Platform.runLater {
            busy.endBusy(rootPane, graphPane)
            // A null title falls back to the default no-data text.
            val s = title ?: "NO DATA FOUND"
            val empty = EmptyPane(s)
            graphPane.children.add(empty.root)
            // The expand icon is hidden because there is no view to expand.
            expandImage.isVisible = false
        }
    }

    fun setView(viewPane : Node) {
        Platform.runLater {
            busy.endBusy(rootPane, graphPane)
            // ALWAYS lets the supplied view take all spare width in the graph row.
            HBox.setHgrow(viewPane, Priority.ALWAYS)
            graphPane.children.add(viewPane)
        }
    }

    fun setSubView(view : Node) {
        Platform.runLater {
            VBox.setVgrow(view, Priority.ALWAYS)
            extraBox.children.add(view)
        }
    }

    @FXML
    fun expandView() {
        Platform.runLater {
            onViewExpand?.invoke()
        }
    }
}

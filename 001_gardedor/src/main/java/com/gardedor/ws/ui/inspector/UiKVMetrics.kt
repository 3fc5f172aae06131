/*
 * Shows a dialog listing KV metrics as rows, each with its display name, an "Absolute" checkbox
 * and a bin icon. initialize sizes the dialog to 80% of the given stack pane, wires the close
 * button and puts an empty placeholder in the body. show swaps the placeholder for the scroll pane
 * when items are given, appends one row per metric and opens the dialog. Each metric's onClose is
 * replaced with a UiKVMetricsShowClosure1x1x1 built from this view and its row; clicking the bin
 * removes the metric from inspectorKVMetrics and then calls onClose.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.ws.model.Symbol
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.ScrollPane
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class UiKVMetrics(private val rootStackPane: javafx.scene.layout.StackPane) : View("inspector/KVMetrics") {

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    lateinit var layout: JFXDialogLayout


    @FXML
    lateinit var list: VBox

    @FXML
    private lateinit var closeButton: Button

    @FXML
    private lateinit var scroll: ScrollPane

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        // The body is cleared first so the placeholder is its only child.
        layout.body.clear()
        layout.body.add(emptyPane.root)
        // The size tracks the stack pane: an 1000 px wide pane gives an 800 px wide dialog.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.8))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))
        closeButton.onAction = EventHandler { dialog.close() }
    }

    fun show(items: MutableSet<KVMetric>) {
        // Work is posted to the JavaFX application thread, since scene nodes must be changed
        // there.
        Platform.runLater {
            // With an empty set the placeholder stays in the body, but the dialog still opens.
            if (items.isNotEmpty()) {
                layout.body.clear()
                layout.body.add(scroll)
            }
            items.forEach {
                val v = it.getView()
                list.children.add(v)
                // Each metric's onClose is set from this view and its new row, so the bin click
                // goes through this object.
                it.onClose = UiKVMetricsShowClosure1x1x1(this, v)
            }
            dialog.show(rootStackPane)
        }
    }

    data class KVMetric(val key: Symbol) {

        /**
         * Starts true; once a row is built it is bound to that row's checkbox.
         */
        val isAbsolute: BooleanProperty = SimpleBooleanProperty(true)

        var onClose: () -> Unit = UiKVMetricsKVMetricOnCloseClosure

        // key names use the unit separator (0x1F) where '/' is displayed
        val displayName = key.name.replace(0x1F.toChar(), '/')

        override fun hashCode() = key.name.hashCode()

        /**
         * Equality goes by key id, and any object that is not a KVMetric is unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is KVMetric) {
                return false
            }
            if (other === this) {
                return true
            }
            return key.id == other.key.id
        }

        fun getView() = javafx.scene.layout.HBox().apply {
            spacing = 12.0
            alignment = Pos.CENTER_LEFT
            maxHeight = 30.0
            // Setting min to max fixes each row at 30 px high.
            minHeight = maxHeight
            style = "-fx-padding: 0 12 0 12; -fx-background-color: rgba(240,240,240,0.4);"
        }.apply {
            children.addAll(
                    Label(displayName).apply {
                        maxWidth = Double.MAX_VALUE
                        textOverrun = OverrunStyle.CENTER_ELLIPSIS
                        tooltip = Tooltip(displayName)
                    }.apply { javafx.scene.layout.HBox.setHgrow(this, Priority.ALWAYS) },
                    CheckBox("Absolute").apply {
                        // The box is set from isAbsolute before the binding, so the initial true
                        // shows as checked instead of the unchecked box resetting isAbsolute to
                        // false.
                        this.isSelected = isAbsolute.get()
                        style = "-fx-background-color: transparent"
                        isAbsolute.bind(this.selectedProperty())
                        minWidth = 24.0
                    },
                    HBox().apply {
                        alignment = Pos.CENTER
                        cursor = Cursor.HAND
                        // The metric is removed from inspectorKVMetrics before onClose runs.
                        onMouseClicked = EventHandler<MouseEvent> { _ -> inspectorKVMetrics.remove(this@KVMetric); onClose() }
                        children.add(ImageView(Image("/img/bin@32x2.png")).apply {
                            fitHeight = 24.0
                            fitWidth = 24.0
                            isPreserveRatio = true
                        })
                    }
            )
        }
    }

    /**
     * Used by initialize as the body until show receives items.
     */
    val emptyPane = EmptyPane(
            "NO KV METRIC",
            "You can add metrics from the Available KV Metrics tree.")

    override val root: Parent by fxml()

}

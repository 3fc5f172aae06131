/*
 * Shows a modal dialog over the given StackPane that lists key-value metrics, one row each with
 * the metric's name, an "Absolute" check box and a delete icon. initialize puts the empty pane in
 * the dialog body and sizes the dialog to follow the host pane; show then swaps in the scrolling
 * list when it gets items and appends one row per metric. Each row's onClose callback removes that
 * row and brings back the empty pane once the list is empty. KVMetric pairs a symbol with
 * observable flags, and two metrics are equal when their symbol ids match.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.api.SymbolType
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.ScrollPane
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiKVMetrics(private val rootStackPane: StackPane) : View("inspector/KVMetrics") {
    @FXML
    private lateinit var dialog: JFXDialog
    @FXML
    internal lateinit var layout: JFXDialogLayout
    @FXML
    internal lateinit var list: VBox
    @FXML
    private lateinit var closeButton: Button
    @FXML
    private lateinit var scroll: ScrollPane

    internal val emptyPane = EmptyPane("NO KV METRIC", "You can add metrics from the Available KV Metrics tree.")

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER

        layout.body.clear()
        layout.body.add(emptyPane.root)
        // The preferred size tracks 80% of the host pane, so a host 1000 px wide gives a dialog
        // 800 px wide.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.8))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))
        closeButton.setOnAction { dialog.close() }
    }

    fun show(items: MutableSet<KVMetric>) {
        // Builds the rows on the JavaFX application thread, because it changes live scene nodes
        // and callers may run on other threads.
        Platform.runLater {
            // An empty set leaves the current body in place, such as the empty pane that
            // initialize set.
            if (items.isNotEmpty()) {
                layout.body.clear()
                layout.body.add(scroll)
            }
            for (metric in items) {
                val v = metric.getView()
                list.children.add(v)
                // The callback captures v, so it removes this metric's own row and replaces any
                // onClose set earlier.
                metric.onClose = {
                    list.children.remove(v)
                    if (list.children.isEmpty()) {
                        layout.body.clear()
                        layout.body.add(emptyPane.root)
                    }
                }
            }
            dialog.show(rootStackPane)
        }
    }

    data class KVMetric(val key: Symbol) {
        val isAbsolute: BooleanProperty = SimpleBooleanProperty(true)
        var onClose: () -> Unit = {}
        val displayName = key.name.replace('\u001f', '/')

        // The inspector queries only the enabled metrics.
        var enabled: BooleanProperty = SimpleBooleanProperty(true)
            /**
             * Only the name constructor assigns this property from outside the class.
             */
            private set

        val name: String get() = key.name

        // A metric named by its key only: no symbol id is known for it.
        constructor(name: String, enabled: BooleanProperty = SimpleBooleanProperty(true)) : this(Symbol(0L, SymbolType.KEY, name)) {
            // Uses the caller's property instead of the default one, so later changes to that
            // property also change this metric.
            this.enabled = enabled
        }

        override fun equals(other: Any?): Boolean {
            if (other is KVMetric) {
                if (other === this) {
                    return true
                }

                return key.id == other.key.id
            }

            return false
        }

        override fun hashCode(): Int {
            return key.name.hashCode()
        }

        fun getView() = HBox().apply {
            spacing = 12.0
            alignment = Pos.CENTER_LEFT
            maxHeight = 30.0
            // Setting the minimum to the maximum fixes each row at 30 px high.
            minHeight = maxHeight
            style = "-fx-padding: 0 12 0 12; -fx-background-color: rgba(240,240,240,0.4);"

            val label = Label(displayName).apply {
                maxWidth = Double.MAX_VALUE
                textOverrun = OverrunStyle.CENTER_ELLIPSIS
                tooltip = Tooltip(displayName)
                HBox.setHgrow(this, Priority.ALWAYS)
            }
            val absolute = CheckBox("Absolute").apply {
                // The box starts from the metric's current value before the binding below takes
                // over.
                isSelected = isAbsolute.get()
                style = "-fx-background-color: transparent"

                // After this binding, the metric's flag follows the box. Calling getView again
                // binds the flag to the newest box instead.
                this@KVMetric.isAbsolute.bind(selectedProperty())
                minWidth = 24.0
            }
            val icon = javafx.scene.image.ImageView(Image("/img/bin@32x2.png")).apply {
                fitHeight = 24.0
                fitWidth = 24.0
                isPreserveRatio = true
            }
            val iconBox = HBox().apply {
                alignment = Pos.CENTER
                cursor = javafx.scene.Cursor.HAND
                // Removes this metric from inspectorKVMetrics first, then onClose drops the row
                // from the dialog.
                setOnMouseClicked { inspectorKVMetrics.remove(this@KVMetric); onClose() }
                children.add(icon)
            }

            children.addAll(label, absolute, iconBox)
        }

    }
}

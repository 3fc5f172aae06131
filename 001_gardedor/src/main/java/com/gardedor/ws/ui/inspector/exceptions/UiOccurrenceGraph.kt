/*
 * Shows one exception's occurrence bar chart over a time range, in a panel with a title, range
 * labels, a maximum-count label and an options menu. initialize fills in the labels and builds a
 * popup menu that can save the chart pane as a PNG or close the panel through the onCloseGraph
 * callback. It also shows a spinner until setGraph supplies the chart. setGraph removes that
 * spinner, so it should be called after initialize. barSelected and barUnselected show or hide a
 * floating box with a bar's count and time span, placed over the given x coordinate.
 */
package com.gardedor.ws.ui.inspector.exceptions

import com.gardedor.ws.extensions.makeScreenshot
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.GardedorBarChart
import com.gardedor.ws.ui.common.UiOptionsIcon
import com.gardedor.ws.ui.common.saveFile
import com.gardedor.ws.ui.components.PopupMenu
import com.jfoenix.controls.JFXSpinner
import java.text.NumberFormat
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import java.io.File

class UiOccurrenceGraph(internal val parentPane : StackPane, private val exception : String, private val timeRange: TimeRange, private val onCloseGraph: () -> Unit) : View("inspector/OccurrenceGraph") {
    @FXML
    private lateinit var uiRootPane : StackPane
    @FXML
    private lateinit var uiOptionsBox : HBox
    @FXML
    private lateinit var uiTitle : Label
    @FXML
    private lateinit var uiFrom : Label
    @FXML
    private lateinit var uiThru : Label
    @FXML
    private lateinit var uiPane : StackPane
    @FXML
    internal lateinit var uiGraphPane  : Pane
    @FXML
    private lateinit var uiMax : Label
    private val busy = JFXSpinner()

    private val currentValue = Label()
    private val currentFromTime = Label()
    private val currentThruTime = Label()
    /**
     * Floating info panel for the selected bar, stacked over the chart in uiPane and capped at 180
     * by 70.
     */
    private val currentBarInfo = VBox().apply {
        spacing = 3.0
        maxWidth = 180.0
        maxHeight = 70.0
        styleClass.add("xboxcss")
        children.addAll (currentValue, currentFromTime, currentThruTime)
    }

    override val root: Parent by fxml()

    override fun initialize() {
        uiTitle.text = exception
        uiFrom.text = timeRange.from.toTimeDateString()
        uiThru.text = timeRange.to.toTimeDateString()
        val menu = PopupMenu(160.0)
        menu.addMenuItem("Save Image as...", "streamline-icon-file-code-add-1@32x32.png", onAction = {
            val window = parentPane.scene.window
            saveFile(window, "Save image as") {
                // Appends the extension only when it is missing, so "report" becomes "report.png"
                // while "chart.png" is kept as is.
                val file = if (it.name.endsWith(".png")) {
                    it
                } else {
                    File(it.absolutePath + ".png")
                }
                uiGraphPane.makeScreenshot(file, UiOccurrenceGraphInitializePopupClosure1x1x1x1(this))
            }
        })
        menu.addMenuItem("Close", "streamline-icon-delete-1@32x32.png", onAction = {
            onCloseGraph.invoke()
        })
        busy.radius = 20.0
        busy.toFront()
        uiRootPane.children.add(busy)
        uiOptionsBox.children.add(UiOptionsIcon(UiOccurrenceGraphInitializeClosure(menu)))
        uiPane.children.add(currentBarInfo)
        // The info box starts hidden until a bar is selected.
        barUnselected()
    }

    fun barUnselected() {
        currentBarInfo.isVisible = false
        currentBarInfo.toBack()
    }

    fun barSelected(x: Double, maxVal : Long, from : Long, thru : Long) {
        currentValue.text = NumberFormat.getIntegerInstance().format(maxVal)
        currentFromTime.text = from.toTimeDateString()
        currentThruTime.text = thru.toTimeDateString()
        currentBarInfo.isVisible = true
        currentBarInfo.toFront()
        // Centres the box on x using its current width; for example, an x of 300 with a box 180
        // wide gives a shift of 210.
        currentBarInfo.translateX = x - (currentBarInfo.width / 2.0)
    }

    fun setGraph(g: GardedorBarChart) {
        uiRootPane.children.remove(busy)
        uiMax.text = NumberFormat.getIntegerInstance().format(g.maxCount)
        // Height follows the pane through this binding, but width is copied once here and then
        // kept in step by the listener below.
        g.heightProperty().bind(uiGraphPane.heightProperty())
        uiGraphPane.children.add(g)
        g.width = uiGraphPane.width
        // this code will allow the exception graphs to be resized by a parent component
        uiGraphPane.widthProperty().addListener { _, _, newValue ->
            Platform.runLater {
                g.width = newValue.toDouble()
                g.redraw()
            }
        }

        g.redraw()
        g.toFront()
    }
}

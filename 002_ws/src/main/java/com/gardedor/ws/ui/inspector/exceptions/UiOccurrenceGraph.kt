/*
 * Shows a bar chart of how often one exception occurred over a time range, inside a layout loaded
 * from FXML. initialize fills the title and range labels, builds an options popup for PNG export
 * or closing, and shows a spinner. The spinner stays until setGraph supplies the chart. setGraph
 * then shows the maximum count and makes the chart track the pane's size. barSelected and
 * barUnselected show or hide a floating box with the chosen bar's value and time span.
 */
package com.gardedor.ws.ui.inspector.exceptions

import com.gardedor.ws.extensions.makeScreenshot
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.GardedorBarChart
import com.gardedor.ws.ui.common.saveFile
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo
import com.gardedor.ws.ui.common.UiOptionsIcon
import com.gardedor.ws.ui.components.PopupMenu
import com.jfoenix.controls.JFXSpinner
import java.io.File
import java.text.NumberFormat
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiOccurrenceGraph(private val parentPane: StackPane, private val exception: String, private val timeRange: TimeRange, private val onCloseGraph: () -> Unit) : View("inspector/OccurrenceGraph") {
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
    lateinit var uiGraphPane : Pane

    @FXML
    private lateinit var uiMax : Label

    private val busy = JFXSpinner()

    private val currentValue = Label()
    private val currentFromTime = Label()
    private val currentThruTime = Label()
    /**
     * Floating info box for the selected bar; initialize adds it to uiPane and hides it until
     * barSelected runs.
     */
    private val currentBarInfo = VBox().apply {
        spacing = 3.0
        maxWidth = 180.0
        maxHeight = 70.0
        styleClass.add("xboxcss")

        children.addAll(currentValue,currentFromTime,currentThruTime)
    }

    override val root: Parent by fxml()


    override fun initialize() {


        uiTitle.text = exception
        uiFrom.text = timeRange.from.toTimeDateString()
        uiThru.text = timeRange.to.toTimeDateString()

        val menu = PopupMenu(160.0)

        menu.addMenuItem("Save Image as...","streamline-icon-file-code-add-1@32x32.png") {
            // A chosen name without a .png suffix gets one, so "report" is saved as "report.png";
            // the screenshot callback's error flag picks the error or success dialog shown over
            // parentPane.
            saveFile(parentPane.scene.window,"Save image as") { file ->
                val theFile = if (file.name.endsWith(".png")) file else File(file.absolutePath + ".png")

                uiGraphPane.makeScreenshot(theFile) { error, msg ->
                    if (error) {
                        showError(parentPane, "Image export", "Image export failed.")
                    } else {
                        showInfo(parentPane, "Image export", "Image exported successfully.")
                    }
                }
            }
        }

        menu.addMenuItem("Close","streamline-icon-delete-1@32x32.png") {
            onCloseGraph.invoke()
        }

        // The spinner sits on top of uiRootPane until setGraph removes it.
        busy.radius = 20.0
        busy.toFront()
        uiRootPane.children.addAll(busy)

        uiOptionsBox.children.add(UiOptionsIcon {
            // Closes any open instance first, then shows the menu anchored to the left of the
            // clicked icon.
            menu.hide()
            menu.show(it, PopupMenu.HPosition.LEFT)
        })

        uiPane.children.addAll(currentBarInfo)

        barUnselected()
    }

    fun barUnselected() {
        currentBarInfo.isVisible = false
        currentBarInfo.toBack()
    }

    fun barSelected(x:Double, maxVal: Long, from: Long, thru: Long) {
        currentValue.text = NumberFormat.getIntegerInstance().format(maxVal)
        currentFromTime.text = from.toTimeDateString()
        currentThruTime.text = thru.toTimeDateString()

        currentBarInfo.isVisible = true
        currentBarInfo.toFront()
        // Centres the box on x: with x = 300 and a box 180 wide, translateX becomes 210.
        currentBarInfo.translateX = x - (currentBarInfo.width / 2)
    }

    fun setGraph(g:GardedorBarChart) {
        uiRootPane.children.remove(busy)

        uiMax.text = NumberFormat.getIntegerInstance().format(g.maxCount)

        // Height follows the pane through a binding. Width has no binding, so it is copied now and
        // again by the listener, which then redraws.
        g.heightProperty().bind(uiGraphPane.heightProperty())
        uiGraphPane.children.add(g)
        g.width = uiGraphPane.width

        uiGraphPane.widthProperty().addListener { _, _, newValue ->
            Platform.runLater {
                g.width = newValue.toDouble()
                g.redraw()
            }
        }


        // First draw at the current width; toFront keeps the chart above the pane's other
        // children.
        g.redraw()
        g.toFront()
    }


}

/*
 * Builds one row of the call spectrum from a CallElement. The row shows the class and method
 * labels, the call count and an exception-count badge. Behind them sits a translucent bar sized by
 * this element's share of totalCnt.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.misc.attachedNumberInListView
import com.gardedor.ws.ui.ViewController
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import java.text.NumberFormat

class UISpectrumCell(val c: UIRootCallSpectrum.CallElement, private val totalCnt: Long): ViewController("calls/SpectrumCell") {
    @FXML private lateinit var rootVBox: VBox
    @FXML private lateinit var className: Label
    @FXML private lateinit var methodName: Label
    @FXML private lateinit var count: Label
    @FXML private lateinit var shareBg: HBox

    override val root: Parent by fxml()

    override fun initialize() {
        shareBg.toFront()
        shareBg.style = "-fx-background-color: rgba(84,186,255,0.2)"
        // background bar width reflects this element's share of all calls
        shareBg.maxWidthProperty().bind(rootVBox.widthProperty().multiply(c.calls.toDouble() / totalCnt.toDouble()))
        className.text = c.clazz
        methodName.text = c.methodHumanReadableShort()
        methodName.tooltip = Tooltip(c.methodHumanReadable())
        methodName.graphic = attachedNumberInListView(c.exceptions.size, "#F56565")
        // Formatting uses the default locale's grouping, so 1234567 shows as 1,234,567 in an
        // English locale.
        count.text = NumberFormat.getIntegerInstance().format(c.calls)
    }
}

/*
 * Builds a card from the partial/TopFlameNode layout that shows one node's method, its class and a
 * single statistic. The constructor fixes which TopNodeType to show. initialize, which runs after
 * the @FXML fields are injected, picks the colour, caption, description and value for that type.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.ui.ViewController
import java.text.NumberFormat
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UITopFlameNode(private val node: FlameNodeShare, private val type: TopNodeType) :
    ViewController("partial/TopFlameNode") {

    override val root: Parent by fxml()

    @FXML
    private lateinit var rootPane: StackPane

    @FXML
    private lateinit var rootVBox: VBox

    @FXML
    private lateinit var valueBox: VBox

    @FXML
    private lateinit var method: Label

    @FXML
    private lateinit var clazz: Label

    @FXML
    private lateinit var desc: Label

    @FXML
    private lateinit var value: Label

    @FXML
    private lateinit var valueDesc: Label

    override fun initialize() {
        // None of the three whens on type has an else branch, so a new TopNodeType will not
        // compile until each of them handles it.
        val c = when (type) {
            TopNodeType.ON_CPU -> "#48BB78"
            TopNodeType.OFF_CPU -> "#A0AEC0"
            TopNodeType.CALLS -> "#9F7AEA"
            TopNodeType.EXC -> "#F56565"
        }
        valueDesc.text = when (type) {
            TopNodeType.ON_CPU -> "on-cpu"
            TopNodeType.OFF_CPU -> "off-cpu"
            TopNodeType.CALLS -> "calls"
            TopNodeType.EXC -> "exc"
        }
        when (type) {
            TopNodeType.OFF_CPU -> {
                desc.text = "This method spends most of the off-cpu time on average [ms/call]"
                // Both CPU types show a per-call average, which is the total divided by
                // totalCalls, printed with plain toString and no grouping.
                value.text = (node.totalOffCPU / node.totalCalls).toString()
            }
            TopNodeType.ON_CPU -> {
                desc.text = "This method spends most of the on-cpu time on average [ms/call]"
                value.text = (node.totalCPU / node.totalCalls).toString()
            }
            TopNodeType.CALLS -> {
                desc.text = "This method is most frequently called"
                // Counts use the default locale's integer format, so 1234567 shows as 1,234,567
                // under a US locale.
                value.text = NumberFormat.getIntegerInstance().format(node.totalCalls)
            }
            TopNodeType.EXC -> {
                desc.text = "This method contains most exceptions"
                value.text = NumberFormat.getIntegerInstance().format(node.totalErrors)
            }
        }
        // Setting this replaces any inline style valueBox had.
        valueBox.style = "-fx-background-color: $c"
        method.text = node.methodPreviewName
        clazz.text = node.className
    }

}

/*
 * Builds one row of a top list from the calls/TopCell FXML view, showing an element's description,
 * its main text and its share as a percentage. initialize fills the injected labels and sizes a
 * tinted background bar to the element's share of the row width. It also adds a menu icon that
 * opens a lazily created popup tied to the onParameters callback.
 */
package com.gardedor.ws.ui.calls.stage.flame

import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.TopElement
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu

import java.text.NumberFormat

import javafx.fxml.FXML
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiTopCell(
    private val element: TopElement,
    onParameters: () -> Unit
): View("calls/TopCell") {

    @FXML private lateinit var rootVBox: VBox
    @FXML private lateinit var className: Label
    @FXML private lateinit var methodName: Label
    @FXML private lateinit var count: Label
    @FXML private lateinit var shareBg: HBox
    @FXML private lateinit var rightBox: HBox

    private val popup: PopupMenu by lazy(UiTopCellPopupClosure2(onParameters))

    override val root: Parent by fxml()

    override fun initialize() {
        shareBg.toBack()
        shareBg.style = "-fx-background-color: rgba(84,186,255,0.2)"
        // The binding keeps the bar in proportion as the row resizes; a share of 0.25 on a
        // 400-wide row caps it at 100.
        shareBg.maxWidthProperty().bind(rootVBox.widthProperty().multiply(element.share))
        val pane = StackPane()
        pane.cursor = Cursor.HAND
        pane.children.add(makeIcon("/img/navigation-menu-vertical@32x2.png", 24))
        pane.setOnMouseClicked {
            popup.hide()
            popup.show(pane, PopupMenu.HPosition.LEFT)
        }
        rightBox.children.add(pane)
        className.text = element.description
        methodName.text = element.main
        count.text = NumberFormat.getPercentInstance().format(element.share)
    }

}

/*
 * Builds the FXML-backed view for one row of the top list. The row has class and method labels, a
 * percent count, a background bar sized by the element's share, and a menu icon. Clicking the icon
 * opens a popup whose single Parameters item runs the onParameters callback supplied by the owning
 * list cell.
 */
package com.gardedor.ws.ui.calls.stage.flame

import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.TopElement
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu

import java.text.NumberFormat

import javafx.event.EventHandler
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
) : View("calls/TopCell")
{
  @FXML private lateinit var rootVBox: VBox
  @FXML private lateinit var className: Label
  @FXML private lateinit var methodName: Label
  @FXML private lateinit var count: Label
  @FXML private lateinit var shareBg: HBox
  @FXML private lateinit var rightBox: HBox

  /**
   * Built on first access, which is the first click on the menu icon, so rows that are never
   * clicked build no popup.
   */
  private val popup by lazy {
    PopupMenu().apply {
      addMenuItem("Parameters...", "streamline-icon-notes-book-text@32x32.png") { onParameters() }
    }
  }

  override val root: Parent by fxml()

  override fun initialize() {
    // Sends the bar behind its siblings, so the labels are drawn on top of the tinted background.
    shareBg.toBack()
    shareBg.style = "-fx-background-color: rgba(84,186,255,0.2)"
    // the background bar's width reflects the element's share of the row
    shareBg.maxWidthProperty().bind(rootVBox.widthProperty().multiply(element.share))
    val actionMenu = StackPane()
    actionMenu.cursor = Cursor.HAND
    actionMenu.children.add(makeIcon("/img/navigation-menu-vertical@32x2.png", 24))
    actionMenu.onMouseClicked = EventHandler {
      // Hides any open instance before showing the popup again, anchored to the icon.
      popup.hide()
      popup.show(actionMenu, PopupMenu.HPosition.LEFT)
    }
    rightBox.children.add(actionMenu)
    className.text     = element.description
    methodName.text    = element.main
    // Share is a fraction, so 0.25 formats as 25% and also gives a bar a quarter of the row's
    // width.
    count.text         = NumberFormat.getPercentInstance().format(element.share)
  }
}

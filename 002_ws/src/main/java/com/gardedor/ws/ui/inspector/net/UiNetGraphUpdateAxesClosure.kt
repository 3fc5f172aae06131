package com.gardedor.ws.ui.inspector.net

import javafx.scene.Node
import javafx.scene.control.Label

// Matches only the given current-time label instance.
internal class UiNetGraphUpdateAxesClosure(private val currentTime: Label): (Node) -> Boolean {

  /**
   * Identity comparison, so a different Label instance never matches, whatever its content.
   */
  override fun invoke(it: Node): Boolean  = it === currentTime

}

/*
 * Fills activeTabView with the active-configuration view, or the placeholder when there is no
 * active configuration. It then reloads both views and selects and styles the requested tab;
 * showView runs it once the configuration is downloaded.
 */
package com.gardedor.ws.ui.configurations

import javafx.scene.Parent

/**
 * Reloads the UI with the active configurations.
 */
internal class UIConfigurationDetailsShowViewClosure(private val details: UIConfigurationDetails,
                                                     private val requestedActive: Boolean) : () -> Unit {

  override fun invoke() {
    val root: Parent =
      if (details.configuration.active != null)
        details.activeConfiguration.root
      else
        details.noActive.root
    details.activeTabView.children.clear()
    details.activeTabView.children.add(root)
    // Runs even when the placeholder is shown, which also creates the lazy active view.
    details.activeConfiguration.reload()
    details.uiDraft.reload()
    val tab = if (requestedActive) details.activeTab else details.draftTab
    details.tabPane.selectionModel.select(tab)
    details.changeStyle(requestedActive)
  }
}

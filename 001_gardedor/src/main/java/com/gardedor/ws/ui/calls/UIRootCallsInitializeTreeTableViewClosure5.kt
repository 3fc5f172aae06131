/*
 * Listens for selection changes in the tree table and fills or clears the call details panel. For
 * a leaf, the choice waits for the JavaFX thread, where the view-parameters permission and the
 * item's wrapper decide between setData and clearData.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.managerService

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.control.TreeItem

class UIRootCallsInitializeTreeTableViewClosure5<T> internal constructor(private val parametersController: UICallDetails) : ChangeListener<TreeItem<ParamItem>> {
	override fun changed(observable: ObservableValue<out TreeItem<ParamItem>>?, oldValue: TreeItem<ParamItem>?, newValue: TreeItem<ParamItem>?) {
		if (newValue != null && newValue.isLeaf) {
			Platform.runLater(object : Runnable {
				override fun run() {
					val rc = newValue.value.rcw
					if (managerService.hasPermission(UserPermission.VIEW_PARAMETERS) && rc != null) {
						parametersController.setData(rc.rootCall as Call)
					} else {
						parametersController.clearData()
					}
				}
			})
		} else {
			// A non-leaf or cleared selection empties the panel at once, without waiting on
			// runLater.
			parametersController.clearData()
		}
	}
}

/*
 * Listens for a change of the selected RootCallWrapper. It switches the given UIRootCalls
 * parameters pane between a placeholder and the call details view, and passes that view the
 * selected root call.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.managerService
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.model.RootCallWrapper
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

class UIRootCallsInitializeTableViewClosure9(
		val calls: UIRootCalls,
		val parametersController: UICallDetails
) : ChangeListener<RootCallWrapper> {

	override fun changed(observable: ObservableValue<out RootCallWrapper>, oldValue: RootCallWrapper?, newValue: RootCallWrapper?) {
		// The update runs later on the JavaFX application thread, after this listener returns.
		Platform.runLater {
			// Both a cleared selection and a missing VIEW_PARAMETERS permission empty the details
			// and show the placeholder.
			if (newValue == null || !managerService.hasPermission(UserPermission.VIEW_PARAMETERS)) {
				parametersController.clearData()
				calls.paramsPane.children.clear()
				calls.paramsPane.children.add(calls.emptyNoMethod.root)
			} else {
				// The details view is put back only while the placeholder is shown, so switching
				// between calls just refreshes the data.
				if (calls.paramsPane.children.contains(calls.emptyNoMethod.root)) {
					calls.paramsPane.children.clear()
					calls.paramsPane.children.add(parametersController.root)
				}
				parametersController.setData(newValue.rootCall)
			}
		}
	}

}

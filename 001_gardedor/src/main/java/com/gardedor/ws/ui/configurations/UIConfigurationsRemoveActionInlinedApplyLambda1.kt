/*
 * Deletes the selected configuration, and in the deletion callback removes it from the shared
 * registry by its uuid and from the UI list.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.ws.configurationsRegistry
import com.gardedor.ws.model.SuperConfiguration

class UIConfigurationsRemoveActionInlinedApplyLambda1(
	private val configurations: UIConfigurations,
	private val selectedConfiguration: SuperConfiguration
) : () -> Unit {
	override fun invoke() {
		selectedConfiguration.deleteConfiguration {
			// A null callback result skips both removals.
			it?.apply {
				configurationsRegistry.remove(selectedConfiguration.uuid)
				configurations.removeConfiguration(selectedConfiguration)
			}
		}
	}
}

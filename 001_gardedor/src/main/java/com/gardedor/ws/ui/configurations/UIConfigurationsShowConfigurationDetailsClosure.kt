/*
 * Handler that ignores the details it is given and does nothing.
 */
package com.gardedor.ws.ui.configurations

object UIConfigurationsShowConfigurationDetailsClosure : (UIConfigurationDetails) -> Unit {
	override fun invoke(details: UIConfigurationDetails) {
		// do nothing
	}
}

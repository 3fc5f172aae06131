/*
 * Predicate that accepts every configuration, so a list filtered with it keeps everything.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.ws.model.SuperConfiguration

import java.util.function.Predicate

object UIConfigurationsInitializeFilteredListClosure : Predicate<SuperConfiguration> {
	override fun test(configuration: SuperConfiguration) = true
}

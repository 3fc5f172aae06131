/*
 * Maps any Long to a fresh empty AgentLoad list, ignoring the argument.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.fdbc.AgentLoad
import java.util.function.Function

internal object DataLayerRenderDataClosure1x3x1 : Function<Long, List<AgentLoad>> {
	override fun apply(it: Long): List<AgentLoad> = ArrayList()
}

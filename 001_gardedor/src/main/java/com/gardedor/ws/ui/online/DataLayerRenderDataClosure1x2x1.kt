/*
 * Maps any Long to a fresh empty PendingRootCall list, ignoring the argument.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.fdbc.PendingRootCall
import java.util.function.Function

internal object DataLayerRenderDataClosure1x2x1 : Function<Long, List<PendingRootCall>> {
	override fun apply(it: Long): List<PendingRootCall> = ArrayList()
}

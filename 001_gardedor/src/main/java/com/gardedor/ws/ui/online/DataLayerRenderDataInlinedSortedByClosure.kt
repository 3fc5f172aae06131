/*
 * Orders elements by their t values after casting each to DataLayer.B; nulls sort first.
 */
package com.gardedor.ws.ui.online

class DataLayerRenderDataInlinedSortedByClosure<T> : Comparator<T> {
	override fun compare(a: T, b: T) = compareValues((a as DataLayer.B).t, (b as DataLayer.B).t)
}

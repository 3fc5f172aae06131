/*
 * Orders elements by their t values after casting each to DataLayer.L; nulls sort first.
 */
package com.gardedor.ws.ui.online

class DataLayerRenderDataInlinedSortedByClosure2<T> : Comparator<T> {
	override fun compare(a: T, b: T) = compareValues((a as DataLayer.L).t, (b as DataLayer.L).t)
}

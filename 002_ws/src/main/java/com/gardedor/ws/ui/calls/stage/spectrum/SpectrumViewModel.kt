/*
 * Walks an entry point's call tree once and merges every call with the same class, method and
 * signature into one cell. It sums each call's multitude into totalCalls, then sorts the cells by
 * call count. A spectrum of how often each method is hit is ready as soon as the constructor
 * returns.
 */
package com.gardedor.ws.ui.calls.stage.spectrum

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Call
import com.gardedor.ws.model.EntryPoint

class SpectrumViewModel (
    val entryPoint: EntryPoint,
    val application: Application,
) {

    /**
     * One cell per distinct method key, sorted once in init; the sorted order is not kept up if
     * the list changes later.
     */
    val cells: MutableList<SpectrumCellViewModel>

    var totalCalls = 0L
        private set

    init {
        val map = mutableMapOf<String, SpectrumCellViewModel>()
        scan(entryPoint.root, map)

        cells = map.values.toMutableList()

        // Most frequently called methods first, ties ordered by method name
        cells.sortWith { o1, o2 ->
            if (o2.callsCount == o1.callsCount) {
                o1.humanReadableMethodShort.compareTo(o2.humanReadableMethodShort)
            } else {
                (o2.callsCount - o1.callsCount).toInt()
            }
        }
    }

    private fun scan(c: Call, map: MutableMap<String, SpectrumCellViewModel>) {
        totalCalls += c.multitude
        // The signature is part of the key, so overloads of one method get separate cells.
        val key = c.className + "." + c.methodName + "." + c.methodSignature
        // The first call seen for a key builds the cell; update then runs for every call, the
        // first one included.
        val ce = map.computeIfAbsent(key) { SpectrumCellViewModel(c, application, entryPoint.agentId) }
        ce.update(c)
        c.invokees?.forEach {
            scan(it, map)
        }
    }
}

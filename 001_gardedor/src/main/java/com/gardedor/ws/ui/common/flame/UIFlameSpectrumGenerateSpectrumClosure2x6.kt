/*
 * Runnable that replaces the table rows with outList and orders them by calls, descending. It then
 * makes the off-CPU column the descending sort and ends the busy overlay started in
 * generateSpectrum.
 */
package com.gardedor.ws.ui.common.flame

import javafx.scene.control.TableColumn

internal class UIFlameSpectrumGenerateSpectrumClosure2x6(private val closure: UIFlameSpectrumGenerateSpectrumClosure2, private val outList: HashSet<FlameNodeShare>) : Runnable {
    override fun run() {
        val spectrum = closure.spectrum
        spectrum.table.items.clear()
        spectrum.table.items.addAll(outList)
        spectrum.table.items.sortByDescending{ it.totalCalls }
        spectrum.table.sortOrder.add(spectrum.offCol)
        spectrum.offCol.sortType = TableColumn.SortType.DESCENDING

        spectrum.busy.endBusy(spectrum.stackPane, spectrum.rootVBoxPane)
    }
}

/*
 * Each call builds a new UIFlameSpectrum whose callback clears the search entry, then searches and
 * marks the given node name.
 */
package com.gardedor.ws.ui.common.flame

internal class UIFlameGraphSpectrumClosure2 internal constructor(private val graph: UIFlameGraph) : () -> UIFlameSpectrum {
    override fun invoke(): UIFlameSpectrum {
        return UIFlameSpectrum { nodeName: String ->
            graph.searchEntry.text = ""
            graph.searchPatternAndMark(nodeName, true)
        }
    }
}

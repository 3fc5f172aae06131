/*
 * Factory for a SpectrumView of the view's entry point and application, building a fresh view
 * model and view on each call.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.ui.calls.stage.spectrum.SpectrumView
import com.gardedor.ws.ui.calls.stage.spectrum.SpectrumViewModel

internal class EntryPointViewSpectrumViewClosure2(private val view: EntryPointView) : ()-> SpectrumView {
    override fun invoke(): SpectrumView {
        val spectrumViewModel= SpectrumViewModel(
                entryPoint = view.entryPoint,
                application = view.application
        )
        return SpectrumView(view.rootPane, spectrumViewModel)
    }
    
}

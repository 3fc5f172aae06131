package com.gardedor.ws.ui

import com.gardedor.ws.misc.randomColor
import java.util.function.Function
import javafx.scene.paint.Color

// A new lock name gets a random color
internal object UIThreadDumpInitializeUpdateItemCClosure3x1x1 : Function<String, Color> {
    override fun apply(lockName: String): Color {
        return randomColor(opacity = 0.60)
    }
}

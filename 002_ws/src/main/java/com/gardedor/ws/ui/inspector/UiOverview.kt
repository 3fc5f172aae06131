package com.gardedor.ws.ui.inspector

import javafx.scene.paint.Color

internal val onCpuColor = Color.rgb(255, 38, 70, 0.7)
internal val offCpuColor = Color.rgb(56, 178, 172, 0.7)
internal val excColor = Color.rgb(244, 105, 169, 0.7)

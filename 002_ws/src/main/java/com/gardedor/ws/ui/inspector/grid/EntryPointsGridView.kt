package com.gardedor.ws.ui.inspector.grid

const val HEATMAP_SECTIONS: Int = 20
const val HEATMAP_DURATION_WIDTH_DEFAULT_MS = 2000

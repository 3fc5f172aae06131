/*
 * Heatmap constants: section count and default duration width in milliseconds.
 */
package com.gardedor.ws.ui.grid

internal const val HEATMAP_SECTIONS = 20

internal const val HEATMAP_DURATION_WIDTH_DEFAULT_MS = 2000

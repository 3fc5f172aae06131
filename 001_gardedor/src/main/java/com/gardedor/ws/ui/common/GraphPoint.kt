/*
 * Holds one plotted point: its data index, screen coordinates, time and value.
 */
package com.gardedor.ws.ui.common

data class GraphPoint(val dataIndex: Int, val x: Double, val y: Double, val currentTime: Long, val yValue: Long)

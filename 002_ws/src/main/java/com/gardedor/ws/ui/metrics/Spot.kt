/*
 * Data class holding two doubles and a long, with generated equality and copy.
 */
package com.gardedor.ws.ui.metrics

internal data class Spot(val x: Double, val y: Double, val v: Long)

/*
 * Gives JavaFX colors as CSS-style strings and picks random colors, either light ones or hue
 * shifts of a base color.
 */
package com.gardedor.ws.extensions

import javafx.scene.paint.Color

/**
 * Channels run 0..1 and are scaled and truncated, so red 0.5 gives 127.
 */
fun Color.toRGBA(opacity: Double = this.opacity) : String {
    val s = "rgba(${(255*red).toInt()},${(255*green).toInt()},${(255*blue).toInt()},$opacity)"
    return s
}

fun Color.toHSB() : String {
    val s = String.format("hsb(%d,%d%%,%d%%)", hue.toInt(), (100*saturation).toInt(), (100*brightness).toInt())
    return s
}

fun Color.rgba(): String {
    return "rgba(" + red * 255 + ", " +
            green * 255 + ", " +
            blue * 255 + ", " +
            opacity + ')'
}

/**
 * Without a base, each channel falls in 100..254; with one, the hue is moved down by up to 50
 * degrees.
 */
fun randomColor(base: Color? = null, opacity: Double = 1.0) : Color {
    if (base == null)
        return Color.rgb((100.0 + 155 * Math.random()).toInt(), (100.0 + 155 * Math.random()).toInt(),
                (100.0 + 155 * Math.random()).toInt(), opacity)

    val diff = Math.random().times(50.0)
    return Color.hsb(base.hue - diff, base.saturation, base.brightness, opacity)
}

/*
 * Ties a TextField to an IntegerProperty so it holds a whole number within min and max: text
 * starts at min, each edit strips non-digits and clamps, and losing focus refills an empty or
 * too-small entry with min.
 */
package com.gardedor.ws.extensions

import javafx.beans.property.IntegerProperty
import javafx.beans.value.ChangeListener
import javafx.scene.control.TextField

fun TextField.bindTextFieldValue(
    value: IntegerProperty,
    min: Int,
    max: Int,
    onEnter: ((Int) -> Unit)? = null
) {
    if (value.isBound)
        value.unbind()

    val minVal = min.toString()
    val maxVal = max.toString()

    text = minVal
    value.set(min)
    if (onEnter != null)
        setOnAction { onEnter(value.get()) }

    textProperty().addListener(ChangeListener { _, oldValue, newValue ->
        if (newValue?.trim()?.isNotEmpty() == true) {
            var nv = newValue
            if (!newValue.matches("\\d+".toRegex()))
                nv = newValue.replace("[^\\d]".toRegex(), "")
            var v: Int

            try {
                v = nv!!.toInt()
                // Above max both text and value become max (max 10, typed 25 gives 10); below min
                // only the value is clamped, so the text keeps the smaller number.
                if (v > max) {
                    nv = maxVal
                    v = max
                }

                if (v < min)
                    v = min
            } catch (x: NumberFormatException) {
                // Digits too long for an Int revert to the previous text.
                nv = oldValue
                v = nv?.toIntOrNull() ?: min
            }
            text = nv
            value.set(v)
        } else {
            value.set(min)
        }
    })

    focusedProperty().addListener { _, _, newValue ->
        if (!newValue!!) {
            if (text == null || text.isEmpty() || textProperty().get().toInt() < min)
                text = minVal
        }
    }
}

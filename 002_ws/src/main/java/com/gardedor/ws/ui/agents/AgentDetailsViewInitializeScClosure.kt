/*
 * Turns a number into formatted time text by reading it as epoch milliseconds; text is never
 * parsed back into a number.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.ws.formatTime

import java.util.Date

import javafx.util.StringConverter

class AgentDetailsViewInitializeScClosure internal constructor() : StringConverter<Number>() {
    override fun toString(value: Number): String {
        return formatTime.format(Date(value.toLong()))
    }

    override fun fromString(string: String): Number? {
        return null
    }
}

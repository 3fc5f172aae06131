/*
 * Pairs a list label with a callback; toString returns that label.
 */
package com.gardedor.ws.ui.common

data class PopupAction(val text: String, val onAction: () -> Unit)
{
    override fun toString(): String
    {
        return text
    }
}

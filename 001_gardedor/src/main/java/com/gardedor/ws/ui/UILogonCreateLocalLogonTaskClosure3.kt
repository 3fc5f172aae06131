/*
 * Formats the task's progress as a one-decimal percentage, e.g. 0.456 gives "45.6 %".
 */
package com.gardedor.ws.ui

import java.util.concurrent.Callable

internal class UILogonCreateLocalLogonTaskClosure3(private val task: UILogonCreateLocalLogonTaskTaskClosure) : Callable<String> {
    override fun call(): String {
        return "%.1f %%".format(task.progress * 100)
    }
}

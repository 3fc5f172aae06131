/*
 * Predicate that matches a recorded Call to a TopElement.
 */
package com.gardedor.ws.ui.calls.stage.flame

import com.gardedor.ws.extensions.humanReadableMethodPreview
import com.gardedor.ws.model.Call
import com.gardedor.ws.ui.common.TopElement

import org.objectweb.asm.commons.Method

internal class UiFlameGraphShowParametersInvsClosure(
  private val element: TopElement
) : (Call) -> Boolean
{
  override fun invoke(c: Call): Boolean {
    // A match needs the class name to equal the element's description, and the readable preview
    // built from the method name and signature to equal the element's main text.
    return c.className == element.description &&
           Method(c.methodName, c.methodSignature).humanReadableMethodPreview() == element.main
  }
}

/*
 * Tests whether an MBean's lowercased canonical name contains the filter text, which is used
 * exactly as given.
 */
package com.gardedor.ws.ui.configurations

import java.util.Locale

import javax.management.ObjectName

object ObjectNameMatcher : (ObjectName, String) -> Boolean {

    override fun invoke(objectName: ObjectName, filter: String) =
        objectName.canonicalName.lowercase(Locale.getDefault()).contains(filter)
}

/*
 * Search predicate that matches an MBean name when its lowercased canonical name contains the
 * query.
 */
package com.gardedor.ws.ui.profiles

import javax.management.ObjectName

internal object DraftProfileViewSearchClosure : (ObjectName, String) -> Boolean {

	override fun invoke(objName : ObjectName, value : String) : Boolean {
		// Only the name is lowercased, so a case-insensitive match needs a lowercase query.
		return objName.canonicalName.toLowerCase().contains(value)
	}

}

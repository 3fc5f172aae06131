package com.gardedor.ws.ui.profiles

import javax.management.ObjectName

/** Predicate that matches the canonical name of object names with the text. */
internal object ActiveProfileViewSearchClosure : (ObjectName, String) -> Boolean {
    /**
     * Only the name is lowercased, so the text must already be lowercase. Empty text matches every
     * name.
     */
    override fun invoke(objectName: ObjectName, text: String) =
            objectName.canonicalName.toLowerCase().contains(text)
}

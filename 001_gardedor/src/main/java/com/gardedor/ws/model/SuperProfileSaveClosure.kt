package com.gardedor.ws.model

internal class SuperProfileSaveClosure(
    private val persistedCallback: (String?) -> Unit,
    private val superProfile: SuperProfile
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        if (result) {
            superProfile.isPersisted.set(true)
            persistedCallback(null)
        } else {
            persistedCallback("error")
        }
    }
}

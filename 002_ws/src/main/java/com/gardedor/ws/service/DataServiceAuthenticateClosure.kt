package com.gardedor.ws.service


// Called when the connection to the Manager is closed
internal object DataServiceAuthenticateClosure : () -> Unit {
    override fun invoke() {
        info("Connection to the Manager closed.")
    }
}

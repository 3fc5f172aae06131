package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.server.ServerConnectionApi

// The callback gets an empty text when the license was registered, else the reason it was not
internal class DataServiceRegisterLicenseClosure(
    private val encryptedLicenseData: ByteArray,
    private val callback: (ResponseResult, String) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.updateLicense(encryptedLicenseData) { message, r ->
            callback(r, message ?: if (r == ResponseResult.SUCCESS) "" else "License registration failed ($r).")
        }
    }
}

package com.gardedor.ws.extensions

fun Int.hexString() : String = Integer.toHexString(this).toUpperCase()
fun Int.toSI() : String = toLong().toSI()

/*
 * Decodes a license string in three steps: Base64-decodes it, decrypts it with AES/GCM under a key
 * from generateKey, and parses the plaintext into a License.
 */
@file:JvmName("LicenseKt")

package com.gardedor.ws.model

import java.nio.ByteBuffer
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

const val licenseFileMaxSize = 1024

fun generateKey(input: String): SecretKey {
    // SecretKeySpec rejects an empty key. A length other than 16, 24 or 32 bytes fails later, at
    // cipher initialisation.
    val decodedKey = Base64.getDecoder().decode(input.toByteArray(Charsets.UTF_8))
    return SecretKeySpec(decodedKey, 0, decodedKey.size, "AES")
}

private fun decrypt(secretKey: SecretKey, input: ByteArray): ByteArray {
    // The IV is built here rather than read from the input, so the input must be encrypted with
    // this same IV.
    val iv = ByteArray(128 / 8)
    for (i in 0 until 128 / 8) {
        iv[i] = 0
    }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // 128 is the tag length in bits. doFinal throws AEADBadTagException on a wrong key or altered
    // data.
    cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
    return cipher.doFinal(input)
}

fun decodeLicense(secretKey: SecretKey, input: String): License {
    // Invalid Base64 throws IllegalArgumentException here.
    val decoded = Base64.getDecoder().decode(input)
    val data = decrypt(secretKey, decoded)
    val buffer = ByteBuffer.wrap(data)

    return License(buffer)
}

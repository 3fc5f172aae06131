/*
 * Reads a decrypted license record from a ByteBuffer in a fixed order: a short version, a long
 * date, an int agent count, then two strings.
 */
package com.gardedor.ws.model

import com.gardedor.common.Version
import com.gardedor.ws.extensions.readString
import com.gardedor.ws.extensions.toLocalDate
import java.nio.ByteBuffer
import java.time.LocalDate

class License(bb: ByteBuffer) {

    val version: Version
    val validTo: LocalDate?
    val numberOfAgents: Int
    val id: String
    val registeredTo: String

    init {
        version = Version(bb.short)

        val validDate = bb.long
        // A date of zero or less leaves validTo null.
        validTo = if (validDate > 0) validDate.toLocalDate() else null

        numberOfAgents = bb.int

        // requireNotNull throws IllegalArgumentException when readString yields null.
        id = requireNotNull(bb.readString())
        registeredTo = requireNotNull(bb.readString())
    }
}

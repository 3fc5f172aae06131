/*
 * Builds binary manager requests for profile operations (label change, read, listing, create or
 * update, activate, deactivate, delete) and sends them through a Link. Each method encodes a
 * ManagerQuery header carrying the request id and the payload size, then writes exactly that many
 * payload bytes. Most methods block on link.service and throw a plain Exception when the response
 * is an error. readProfile instead hands service a parser lambda and the caller's callback.
 */
package com.gardedor.ws.server

import com.gardedor.common.contrib.Murmur3
import com.gardedor.ws.comm.Link
import com.gardedor.ws.comm.ManagerQuery
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.extensions.hexString
import com.gardedor.ws.extensions.putUUID
import com.gardedor.ws.model.Profile
import com.gardedor.ws.model.ProfileInfo
import com.gardedor.ws.service.fine
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

object Profiles {

    fun update(
        link: Link,
        label: String,
        profileId: UUID,
    ) {
        // toByteArray uses UTF-8, so the size counts bytes, not characters: "café" is 4 characters
        // but 5 bytes, giving reqSize 21.
        val labelBytes = label.toByteArray()
        // The payload is 16 bytes for the UUID followed by the label bytes.
        val reqSize = 16 + labelBytes.size

        val requestId = generateRequestId()
        val request = ManagerQuery.PROFILE_LABEL_UPDATE.encode(requestId, reqSize)
        request.putUUID(profileId)
        request.put(labelBytes)

        fine("RID[${requestId.hexString()}] Executing profile label save operation...")
        val r = link.service(request, requestId)
        // The failure surfaces as a generic Exception, so callers must catch it rather than
        // inspect a result.
        if (r.isResponseError()) throw Exception("Cannot save the profile")
    }

    @Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
    fun readProfile(
        link: Link, requestId: Long, cid: UUID,
        callback: (profiles: Pair<Profile, Profile?>?, r: ResponseResult) -> Unit
    ) {
        val reqSize = 16
        val request = ManagerQuery.PROFILE_READ.encode(requestId, reqSize)
        request.putUUID(cid)

        // Response: size-prefixed draft profile, then size-prefixed active profile (absent if none)
        link.service(request, requestId, callback) {
            // The draft length prefix is read first and validated by checkedSize before any array
            // is allocated.
            val draftSize = it.int
            val draft = ByteArray(checkedSize(it, draftSize))
            it.get(draft)
            val draftBB = ByteBuffer.wrap(draft)
            // Profile parses from a big-endian buffer; this matches the default order of a freshly
            // wrapped buffer.
            draftBB.order(ByteOrder.BIG_ENDIAN)
            val draftC = Profile(draftBB)

            // If nothing follows the draft, there is no active profile and activeC becomes null.
            // This also happens if a length prefix is present but no bytes follow it.
            val activeSize = if (it.hasRemaining()) it.int else 0
            val activeC = if (it.hasRemaining()) {
                val active = ByteArray(checkedSize(it, activeSize))
                it.get(active)
                val activeBB = ByteBuffer.wrap(active)
                activeBB.order(ByteOrder.BIG_ENDIAN)
                Profile(activeBB)
            } else {
                null
            }

            Pair(draftC, activeC)
        }
    }

    /**
     * A size is accepted only when it lies between 0 and the bytes remaining. For example, with 10
     * bytes left a size of 12 throws BufferUnderflowException, so a malformed prefix cannot
     * trigger a huge allocation.
     */
    private fun checkedSize(bb: ByteBuffer, size: Int): Int {
        if (size < 0 || size > bb.remaining()) throw BufferUnderflowException()
        return size
    }

    @Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
    fun readProfilesInfo(link: Link, requestId: Long): List<ProfileInfo> {
        val request = ManagerQuery.PROFILE_INFOS.encode(requestId, 0)
        val r = link.service(request, requestId)
        if (r.isResponseError()) throw Exception("Cannot read configurations info")

        val configurations = mutableListOf<ProfileInfo>()
        val response = r.getResponse()
        // A missing response body counts as an empty list, not as an error.
        if (response == null) {
            fine("No configurations found in the manager.")
            return configurations
        }
        val bb = response
        // Each ProfileInfo constructor call must consume bytes from bb, because the loop ends only
        // when nothing remains.
        while (bb.hasRemaining()) {
            val c = ProfileInfo(bb)
            configurations.add(c)
        }
        return configurations
    }

    private fun createOrUpdateProfile(
        link: Link,
        requestId: Long,
        c: Profile,
        cinfo: ProfileInfo,
        create: Boolean
    ) {
        val bb = c.encode()
        // The 64-bit hash covers the whole backing array of the encoded profile and is sent just
        // ahead of it.
        val chash = Murmur3.hash64(bb.array())

        val bbci = cinfo.encode()
        // The size is 8 bytes for the hash, plus the encoded info, plus the encoded profile. For
        // example, a 40-byte info and a 200-byte profile give 248.
        val reqSize = 8 + bbci.capacity() + bb.capacity()

        // The create and update requests share one layout and differ only in the query id.
        val queryId = if (create) ManagerQuery.PROFILE_CREATE else ManagerQuery.PROFILE_UPDATE
        val request = queryId.encode(requestId, reqSize)
        request.put(bbci)
        request.putLong(chash)
        request.put(bb)

        fine("RID[${requestId.hexString()}] Executing profile save operation...")
        val r = link.service(request, requestId)
        if (r.isResponseError()) throw Exception("Cannot save the profile")
    }

    fun createProfile(link: Link, requestId: Long, c: Profile, cinfo: ProfileInfo) {
        createOrUpdateProfile(link, requestId, c, cinfo, true)
    }

    fun updateProfile(link: Link, requestId: Long, c: Profile, cinfo: ProfileInfo) {
        createOrUpdateProfile(link, requestId, c, cinfo, false)
    }

    @Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
    fun activateProfile(link: Link, requestId: Long, cid: UUID) {
        val reqSize = 16
        val request = ManagerQuery.PROFILE_ACTIVATE.encode(requestId, reqSize)
        request.putUUID(cid)

        val r = link.service(request, requestId)
        // Activation and deactivation send only the 16-byte profile UUID and report failure with
        // the same message.
        if (r.isResponseError()) throw Exception("Cannot publish the configuration")
    }

    @Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
    fun deactivateProfile(link: Link, requestId: Long, cid: UUID) {
        val reqSize = 16
        val request = ManagerQuery.PROFILE_DEACTIVATE.encode(requestId, reqSize)
        request.putUUID(cid)

        val r = link.service(request, requestId)
        if (r.isResponseError()) throw Exception("Cannot publish the configuration")
    }

    @Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
    fun deleteProfile(link: Link, requestId: Long, cid: UUID) {
        val reqSize = 16
        val request = ManagerQuery.PROFILE_DELETE.encode(requestId, reqSize)
        request.putUUID(cid)

        val r = link.service(request, requestId)
        // Deletion also identifies the profile only by its UUID.
        if (r.isResponseError()) throw Exception("Cannot delete the profile.")
    }

}

/*
 * Decodes users one after another until the buffer is empty. Each user record is followed by a
 * short-counted list of long application ids that the user is banned from. Only ids found in
 * APPLICATIONS are added to the user's bannedApplications.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.User
import com.gardedor.ws.model.readUser
import java.nio.ByteBuffer

internal object ServerConnectionReadUsersClosure : (ByteBuffer) -> List<User> {
    override fun invoke(buffer: ByteBuffer): List<User> {
        val users = mutableListOf<User>()
        while(buffer.hasRemaining()) {
            val user = buffer.readUser()
            val bannedAppsCount = buffer.short.toInt()
            buffer.repeat(bannedAppsCount){
                val bannedAppId = Application.Id(buffer.long)
                // An unknown id ends only this iteration, since return@repeat exits the lambda and
                // the loop goes on.
                val application = APPLICATIONS[bannedAppId]?: return@repeat
                user.bannedApplications.add(application.id)
            }
            users.add(user)
        }
        return users
    }

    /**
     * Shadows the standard repeat for calls on a ByteBuffer. The receiver is unused, and being
     * inline lets the lambda body run in the loop.
     */
    private inline fun ByteBuffer.repeat(times:Int, block:()->Unit){
        for(i in 0 until times) {
            block()
        }
    }
}

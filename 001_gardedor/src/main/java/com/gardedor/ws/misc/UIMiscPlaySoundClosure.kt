/*
 * Plays a sound once, from the configured file path or from the default sound URI when that
 * setting is empty; any failure is logged through severe and not rethrown.
 */
package com.gardedor.ws.misc

import com.gardedor.ws.defaultSoundFileUri
import com.gardedor.ws.service.severe
import com.gardedor.ws.AppConfiguration
import java.io.File
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer

internal object UIMiscPlaySoundClosure : Runnable {
    override fun run() {
        try {
            // A configured path is turned into a file URI string, the form Media takes.
            val sFile = if (AppConfiguration.soundFilePath.get().isEmpty()) defaultSoundFileUri() else File(AppConfiguration.soundFilePath.get()).toURI().toString()
            val sound = Media(sFile)
            val mediaPlayer = MediaPlayer(sound)
            mediaPlayer.play()
        } catch (t: Throwable) {
            severe(t = t)
        }
    }
}

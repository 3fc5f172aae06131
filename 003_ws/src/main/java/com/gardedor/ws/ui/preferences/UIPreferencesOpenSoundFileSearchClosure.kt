package com.gardedor.ws.ui.preferences

import java.io.File

// The chosen sound file becomes the alarm sound
internal object UIPreferencesOpenSoundFileSearchClosure : (File) -> Unit {
    override fun invoke(file: File) {
        AppConfiguration.soundFilePath.set(file.absolutePath)
    }
}

/*
 * Stand-in for WebRTC's audio device module (part of the org.webrtc stand-in, see ../WebRtc.kt):
 * the native audio engine can't load on the JVM, and Robolectric's AudioRecord shadow is the
 * microphone. Only the builder calls WebRtcHelper makes are here; with no
 * device behind it, the hardware options change nothing.
 */
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = this
        fun setUseHardwareNoiseSuppressor(use: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder()
    }
}

/*
 * Stand-in for WebRTC's audio device module (part of the org.webrtc stand-in, see ../WebRtc.kt):
 * the native audio engine can't load on the JVM, and Robolectric's AudioRecord shadow is the
 * microphone. Only the builder calls WebRtcHelper makes are here; the options are kept.
 */
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor(val hardwareEchoCanceler: Boolean, val hardwareNoiseSuppressor: Boolean) : AudioDeviceModule {
    class Builder internal constructor() {
        private var echoCanceler = false
        private var noiseSuppressor = false
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = apply { echoCanceler = use }
        fun setUseHardwareNoiseSuppressor(use: Boolean) = apply { noiseSuppressor = use }
        fun createAudioDeviceModule() = JavaAudioDeviceModule(echoCanceler, noiseSuppressor)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder()
    }
}

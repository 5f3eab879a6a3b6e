/*
 * Lazily builds one PeerConnectionFactory for the whole process. On first use it initializes the
 * native WebRTC library and attaches an audio device module that uses the hardware echo canceler
 * and noise suppressor.
 */
package com.melravel.lms.chat;

import android.content.Context;

import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Singleton WebRTC factory. Audio-only: no video encoder/decoder is configured.
 */
public final class WebRtcHelper {
    private static final Object lock = new Object();
    private static volatile PeerConnectionFactory factory;
    private static volatile boolean initialized;

    public static final WebRtcHelper INSTANCE = new WebRtcHelper();

    private WebRtcHelper() {
    }

    public static PeerConnectionFactory getFactory(Context context) {
        // The fast path reads the volatile field without locking. The re-check under the lock
        // stops two first callers from each building a factory.
        PeerConnectionFactory existing = factory;
        if (existing != null) {
            return existing;
        }
        synchronized (lock) {
            existing = factory;
            if (existing != null) {
                return existing;
            }
            // The application context is used so the factory does not keep a caller's Activity
            // alive.
            Context app = context.getApplicationContext();
            // initialized stays true even if building the factory below throws. A later call then
            // skips initialize, which has to run once before the factory builder.
            if (!initialized) {
                PeerConnectionFactory.InitializationOptions options =
                        PeerConnectionFactory.InitializationOptions.builder(app)
                                .createInitializationOptions();
                PeerConnectionFactory.initialize(options);
                initialized = true;
            }
            JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(app)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .createAudioDeviceModule();

            PeerConnectionFactory created = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(adm)
                    .createPeerConnectionFactory();
            factory = created;
            return created;
        }
    }
}

/*
 * Runs one two-party WebRTC voice call for a chatroom, using the injected sendSignaling callback
 * for outgoing messages and handleSignalingEnvelope for incoming ones. The caller path is
 * startOutgoingCall, which builds the peer connection, adds the microphone track and sends an
 * offer. The callee path starts when an offer arrives: it builds the same pieces, sets the remote
 * description and answers. ICE candidates go both ways and are buffered until a remote description
 * exists. Public methods queue their work on the main looper. The volatile ended flag, set once by
 * disposePeer, stops later work, and every visible state change is pushed through onUi.
 */
package com.melravel.lms.chat

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Toast

import com.melravel.lms.R

import java.io.File

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription

/**
 * sendSignaling receives small JSON objects whose "kind" is offer, answer, ice or hangup. onUi
 * receives a full state snapshot each time, never a partial update. forceRelay limits ICE to relay
 * candidates.
 */
class VoiceCallSession(
    private val context: Context,
    private val chatroomId: Int,
    private val currentUserId: Int,
    private val iceServers: List<PeerConnection.IceServer>,
    private val forceRelay: Boolean = false,
    private val sendSignaling: (JSONObject) -> Unit,
    private val onUi: (VoiceUiState) -> Unit
) {
    /**
     * visible is false only in the snapshot sent by endCallMain. Other snapshots carry
     * lastStatusText and the current mute and speaker flags.
     */
    data class VoiceUiState(
        val visible: Boolean,
        val status: String,
        val micMuted: Boolean,
        val speakerOn: Boolean = true
    )

    /**
     * Handler on the main looper; every public entry point and every timeout is posted here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null before ensurePeerConnection succeeds and again after disposePeer, so each user
     * null-checks it.
     */
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    /** Read back from the track; false when no track exists. */
    private val micMuted get() = audioTrack?.let { !it.enabled() } ?: false
    /**
     * Remote candidates that arrive before a remote description exists are held here and applied
     * by flushPendingIce. Both run on the main thread, as WebRTC's callbacks post the flush there.
     */
    private val pendingIce = ArrayList<IceCandidate>()

    /**
     * Set to true only by startOutgoingCallMain and reset by disposePeer. It decides whether
     * incoming offers or incoming answers are accepted.
     */
    var isCaller: Boolean = false
        private set
    private var otherUserId: Int = 0
    /**
     * Read from WebRTC callback threads as well as the main thread. It is never set back to false,
     * so a session cannot be reused after it ends.
     */
    @Volatile
    private var ended: Boolean = false
    /**
     * The last status string pushed to the UI, reused when mute or speaker changes resend the
     * state.
     */
    private var lastStatusText: String = ""
    /**
     * Kept here so audioModeInCall can reapply the user's choice when the call audio mode is
     * entered.
     */
    private var speakerOn: Boolean = true
    /**
     * Limits ICE recovery to one restartIce per session. It also gates the renegotiation offer in
     * onRenegotiationNeeded.
     */
    private var iceRestartAttempted: Boolean = false
    /**
     * Started once ICE connects, and stopped in endCallMain before the peer is disposed.
     */
    private val callRecorder = CallRecorder(context)

    /**
     * Invoked with the path from callRecorder.stopRecording, and only when that path is non-null.
     */
    var onRecordingReady: ((String) -> Unit)? = null
    /**
     * Invoked at the end of every endCallMain run.
     */
    var onSessionEnded: (() -> Unit)? = null

    /**
     * Only queues the work, so the call setup runs later on the main thread and this method
     * returns at once.
     */
    fun startOutgoingCall() {
        main.post(VoiceCallSessionTask(this, 1))
    }

    /**
     * Safe to call from any thread: the envelope is handed to the main looper, and filtering
     * happens in handleSignalingMain.
     */
    fun handleSignalingEnvelope(envelope: JSONObject) {
        main.post(ChatFragmentRunnable(this, 3, envelope))
    }

    /**
     * Each posted end runs endCallMain, even after the session has ended. Only the hangup send and
     * disposePeer are guarded by ended there.
     */
    fun endCall(sendHangup: Boolean) {
        DebugLogger.d(TAG, "endCall sendHangup=$sendHangup ended=$ended")
        main.post(VoiceCallStateTask(this, sendHangup, 2))
    }

    fun setMuted(muted: Boolean) {
        main.post(VoiceCallStateTask(this, muted, 1))
    }

    fun setSpeaker(enabled: Boolean) {
        main.post(VoiceCallStateTask(this, enabled, 0))
    }

    /**
     * Toasts appear only when DebugLogger is enabled, and they are posted so they can be requested
     * from WebRTC threads.
     */
    private fun showDebugToast(message: String) {
        if (DebugLogger.isEnabled()) {
            main.post(ChatFragmentRunnable(this, 2, message))
        }
    }

    /**
     * A 30 000 ms check, scheduled after each successful remote description. It ends the call if
     * ICE has not reached CONNECTED, COMPLETED or CLOSED by then.
     */
    private fun startIceTimeoutCheck() {
        main.postDelayed(VoiceCallSessionTask(this, 0), 30000)
    }

    /**
     * Runs on the main thread. It drops envelopes for other chatrooms, envelopes without a payload
     * and echoes of this user's own messages, then dispatches on payload "kind".
     */
    private fun handleSignalingMain(envelope: JSONObject) {
        if (ended) {
            DebugLogger.w(TAG, "handleSignalingMain ignored: session ended")
            return
        }
        // A missing chatroom_id reads as 0, so such envelopes are dropped unless this session's
        // chatroomId is 0.
        if (envelope.optInt("chatroom_id", 0) != chatroomId) return
        val payload = envelope.optJSONObject("payload") ?: return
        val fromUserId = payload.optInt("from_user_id", 0)
        // A missing from_user_id reads as 0 and still passes this check.
        if (fromUserId == currentUserId) return
        if (fromUserId != 0) {
            otherUserId = fromUserId
        }
        val kind = payload.optString("kind", "")
        DebugLogger.d(TAG, "handleSignalingMain kind=$kind")
        // Unknown or empty kinds fall through and are ignored.
        when (kind) {
            "offer" -> handleRemoteOffer(payload)
            "answer" -> handleRemoteAnswer(payload)
            "ice" -> handleRemoteIce(payload)
            "hangup" -> {
                DebugLogger.d(TAG, "Received hangup")
                // false, because the peer already hung up and there is no one to notify.
                endCall(false)
            }
        }
    }

    private fun handleRemoteOffer(payload: JSONObject) {
        // Only the callee accepts offers; a caller drops them.
        if (isCaller) {
            DebugLogger.w(TAG, "handleRemoteOffer ignored: we are the caller")
            return
        }
        val sdp = payload.optString("sdp", "")
        if (sdp.isEmpty()) {
            DebugLogger.e(TAG, "handleRemoteOffer: empty SDP")
            return
        }
        DebugLogger.d(TAG, "handleRemoteOffer: setting remote description")
        val remote = SessionDescription(SessionDescription.Type.OFFER, sdp)
        // Only the first offer builds the audio mode, connection and track. Later offers, such as
        // the one the caller sends after an ICE restart, reuse the existing connection.
        if (peerConnection == null) {
            audioModeInCall(true)
            lastStatusText = context.getString(R.string.voice_call_incoming)
            onUi(VoiceUiState(true, lastStatusText, false, speakerOn))
            ensurePeerConnection()
            addLocalAudioTrack()
        }
        // ensurePeerConnection returns without a connection when the factory yields null, so the
        // incoming call is ended with a hangup.
        val pc = peerConnection ?: run {
            DebugLogger.e(TAG, "handleRemoteOffer: peerConnection is null after ensurePeerConnection")
            endCall(true)
            return
        }
        // Order matters: the answer can only be created after the remote offer is applied.
        pc.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                DebugLogger.d(TAG, "setRemoteDescription(offer) success")
                // The observer runs on a WebRTC thread, so the flush is posted to keep pendingIce
                // on the main thread.
                main.post { flushPendingIce() }
                startIceTimeoutCheck()
                createAnswerInternal()
            }
            override fun onSetFailure(p0: String) {
                DebugLogger.e(TAG, "setRemoteDescription(offer) failed: $p0")
                endCall(true)
            }
        }, remote)
    }

    /**
     * Only the caller accepts answers; the callee drops them.
     */
    private fun handleRemoteAnswer(payload: JSONObject) {
        if (!isCaller) {
            DebugLogger.w(TAG, "handleRemoteAnswer ignored: we are not the caller")
            return
        }
        val sdp = payload.optString("sdp", "")
        if (sdp.isEmpty()) {
            DebugLogger.e(TAG, "handleRemoteAnswer: empty SDP")
            return
        }
        DebugLogger.d(TAG, "handleRemoteAnswer: setting remote description")
        val remote = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        // Unlike the offer path, a missing connection here just returns and the call stays up.
        val pc = peerConnection ?: run {
            DebugLogger.e(TAG, "handleRemoteAnswer: peerConnection is null")
            return
        }
        pc.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                DebugLogger.d(TAG, "setRemoteDescription(answer) success")
                lastStatusText = context.getString(R.string.voice_call_connecting)
                // The status moves to connecting, and becomes connected only once ICE reports
                // CONNECTED or COMPLETED.
                onUi(VoiceUiState(true, lastStatusText, micMuted, speakerOn))
                main.post { flushPendingIce() }
                startIceTimeoutCheck()
            }
            override fun onSetFailure(p0: String) {
                DebugLogger.e(TAG, "setRemoteDescription(answer) failed: $p0")
                showDebugToast("setRemoteDescription(answer) failed: $p0")
                endCall(true)
            }
        }, remote)
    }

    private fun handleRemoteIce(payload: JSONObject) {
        val candidateSdp = payload.optString("candidate", "")
        if (candidateSdp.isEmpty()) return
        // A missing or empty sdpMid becomes "", and a missing sdpMLineIndex becomes 0.
        val sdpMid = payload.optString("sdpMid", "").takeIf { it.isNotEmpty() } ?: ""
        val sdpMLineIndex = payload.optInt("sdpMLineIndex", 0)
        val candidate = IceCandidate(sdpMid, sdpMLineIndex, candidateSdp)
        val pc = peerConnection
        // Candidates are buffered while there is no connection or no remote description yet. An
        // offer's candidates can arrive before the offer itself has been applied.
        if (pc == null || pc.remoteDescription == null) {
            DebugLogger.d(TAG, "handleRemoteIce: buffered (no remote desc yet) mid=$sdpMid")
            pendingIce.add(candidate)
            return
        }
        try {
            // addIceCandidate returns a boolean. It is only logged, and a false result does not
            // end the call.
            val added = pc.addIceCandidate(candidate)
            DebugLogger.d(TAG, "handleRemoteIce: addIceCandidate success=$added mid=$sdpMid")
        } catch (e: Exception) {
            DebugLogger.w(TAG, "addIceCandidate failed: ${e.message}")
        }
    }

    /**
     * Returns with the buffer untouched if there is no connection or remote description, so the
     * candidates wait for a later flush.
     */
    private fun flushPendingIce() {
        val pc = peerConnection ?: return
        if (pc.remoteDescription == null) return
        DebugLogger.d(TAG, "flushPendingIce: flushing ${pendingIce.size} buffered candidates")
        for (c in pendingIce) {
            try {
                pc.addIceCandidate(c)
            } catch (e: Exception) {
                DebugLogger.w(TAG, "flushPendingIce failed: ${e.message}")
            }
        }
        // Cleared after every candidate has been tried, including those that threw, so no
        // candidate is applied twice.
        pendingIce.clear()
    }

    /**
     * Idempotent: a second call keeps the existing connection. If the factory fails,
     * peerConnection stays null and the caller must check it.
     */
    private fun ensurePeerConnection() {
        if (peerConnection != null) {
            DebugLogger.d(TAG, "ensurePeerConnection: already exists")
            return
        }
        DebugLogger.d(TAG, "ensurePeerConnection: creating new peer connection")
        val factory = WebRtcHelper.getFactory(context)

        // Unified Plan with one bundled transport and RTCP mux required. TCP candidates are
        // allowed, gathering is continual and all network types may be used.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL

            // Set ICE transport type based on whether we want direct or relay-only
            if (forceRelay) {
                iceTransportsType = PeerConnection.IceTransportsType.RELAY
                DebugLogger.i(TAG, "ensurePeerConnection: force relay mode enabled")
            }
        }

        // These observer callbacks come from WebRTC's own thread, so onUi and callRecorder are
        // called off the main thread here.
        val connection = factory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {
                DebugLogger.d(TAG, "onSignalingChange: $state")
            }

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                DebugLogger.d(TAG, "onIceConnectionChange: $state")
                when (state) {
                    // Only these two states count as connected, and either one triggers the status
                    // update, recording and the delayed disclaimer.
                    PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                        lastStatusText = context.getString(R.string.voice_call_connected)
                        onUi(VoiceUiState(true, lastStatusText, micMuted, speakerOn))
                        // Start recording when connection is established
                        callRecorder.startRecording(chatroomId)
                        // Play disclaimer after short delay
                        main.postDelayed(VoiceCallSessionTask(this@VoiceCallSession, 2), 1000)
                    }
                    // Other states such as DISCONNECTED are only logged; the 30 s timeout check is
                    // what ends a call that stays in them.
                    PeerConnection.IceConnectionState.FAILED -> {
                        DebugLogger.e(TAG, "ICE connection FAILED")
                        // The first failure tries restartIce, after which the caller sends a new
                        // offer. If the state is not CONNECTED, COMPLETED or CLOSED 15 s later, the
                        // call ends. A second failure ends the call at once.
                        if (!iceRestartAttempted) {
                            iceRestartAttempted = true
                            DebugLogger.i(TAG, "Attempting ICE restart...")
                            showDebugToast("Reconnecting call...")
                            try {
                                // Try to restart ICE without creating new peer connection
                                peerConnection?.restartIce()

                                // Check the connection again after 15 seconds
                                main.postDelayed(VoiceCallSessionTask(this@VoiceCallSession, 3), 15000)
                            } catch (e: Exception) {
                                DebugLogger.e(TAG, "restartIce failed", e)
                                showDebugToast("Call failed: network connection issue")
                                endCall(true)
                            }
                        } else {
                            // Already attempted restart once
                            showDebugToast("Call failed: network connection issue")
                            endCall(true)
                        }
                    }
                    else -> {}
                }
            }

            override fun onIceConnectionReceivingChange(p0: Boolean) {}

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                DebugLogger.d(TAG, "onIceGatheringChange: $state")
            }

            // A null candidate is treated as the end of gathering and is not sent.
            override fun onIceCandidate(candidate: IceCandidate?) {
                if (candidate == null) {
                    DebugLogger.d(TAG, "onIceCandidate: null (gathering complete)")
                    return
                }
                // Stops candidates from being signalled once disposal has begun.
                if (ended) return
                val sdp = candidate.sdp
                // In a standard candidate line, tokens 4, 5 and 7 are the address, port and
                // candidate type. Missing tokens are logged as "?"; they are only used for
                // logging.
                val parts = sdp.split(" ")
                val type = parts.getOrNull(7) ?: "?"
                val ip = parts.getOrNull(4) ?: "?"
                val port = parts.getOrNull(5) ?: "?"
                DebugLogger.d(TAG, "onIceCandidate: type=$type ip=$ip:$port mid=${candidate.sdpMid}")
                // The same field names that handleRemoteIce reads on the other side.
                sendSignaling(JSONObject().apply {
                    put("kind", "ice")
                    put("sdpMid", candidate.sdpMid ?: "")
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                    put("candidate", candidate.sdp)
                })
            }

            override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {}
            override fun onAddStream(p0: MediaStream?) {}
            override fun onRemoveStream(p0: MediaStream?) {}
            override fun onDataChannel(p0: DataChannel?) {}
            // After restartIce the caller sends a new offer with fresh ICE credentials.
            override fun onRenegotiationNeeded() {
                // Only the caller renegotiates, and only after an ICE restart, so the initial
                // track addition does not trigger a second offer.
                if (isCaller && iceRestartAttempted && !ended) main.post { createOfferInternal() }
            }
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val kind = receiver?.track()?.kind()
                DebugLogger.d(TAG, "onAddTrack: $kind")
            }
        })
        // Returns without ending the call; handleRemoteOffer then ends it, while
        // startOutgoingCallMain goes on to fail in createOfferInternal.
        if (connection == null) {
            DebugLogger.e(TAG, "ensurePeerConnection: factory.createPeerConnection returned null")
            showDebugToast("PeerConnection factory returned null")
            return
        }
        peerConnection = connection
        DebugLogger.d(TAG, "ensurePeerConnection: peer connection created")
    }

    /**
     * Idempotent, like ensurePeerConnection. Either creation failure ends the call with a hangup.
     */
    private fun addLocalAudioTrack() {
        if (audioTrack != null) {
            DebugLogger.d(TAG, "addLocalAudioTrack: already exists")
            return
        }
        DebugLogger.d(TAG, "addLocalAudioTrack: creating audio track")
        val factory = WebRtcHelper.getFactory(context)
        val constraints = MediaConstraints()
        val source = factory.createAudioSource(constraints)
        if (source == null) {
            DebugLogger.e(TAG, "addLocalAudioTrack: createAudioSource returned null")
            showDebugToast("Audio source creation failed")
            endCall(true)
            return
        }
        audioSource = source
        // The track id "audio0" and stream id "stream0" are fixed labels; each session has at most
        // one track.
        audioTrack = factory.createAudioTrack("audio0", source)
        if (audioTrack == null) {
            DebugLogger.e(TAG, "addLocalAudioTrack: createAudioTrack returned null")
            showDebugToast("Audio track creation failed")
            endCall(true)
            return
        }
        // Needs ensurePeerConnection to have run first. With no connection, the track is created
        // but never attached.
        peerConnection?.addTrack(audioTrack, listOf("stream0"))
        DebugLogger.d(TAG, "addLocalAudioTrack: audio track added")
    }

    /**
     * Creates the offer, applies it locally, and only then sends it. Any failure along the way
     * ends the call with a hangup.
     */
    private fun createOfferInternal() {
        val pc = peerConnection ?: run {
            DebugLogger.e(TAG, "createOfferInternal: peerConnection is null")
            return
        }
        DebugLogger.d(TAG, "createOfferInternal: creating offer")
        val constraints = MediaConstraints()
        pc.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                DebugLogger.d(TAG, "createOffer success")
                // Only the first 500 characters are logged, to keep log lines bounded.
                DebugLogger.i(TAG, "SDP offer:\n${desc.description.take(500)}")
                pc.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        DebugLogger.d(TAG, "setLocalDescription(offer) success")
                        // Sending only after setLocalDescription succeeds means the peer never
                        // gets an offer this side failed to apply.
                        sendSignaling(JSONObject().apply {
                            put("kind", "offer")
                            put("sdp", desc.description)
                        })
                    }
                    override fun onSetFailure(p0: String) {
                        DebugLogger.e(TAG, "setLocalDescription(offer) failed: $p0")
                        showDebugToast("setLocalDescription(offer) failed: $p0")
                        endCall(true)
                    }
                }, desc)
            }
            override fun onCreateFailure(p0: String) {
                DebugLogger.e(TAG, "createOffer failed: $p0")
                showDebugToast("createOffer failed: $p0")
                endCall(true)
            }
        }, constraints)
    }

    /**
     * Mirror of createOfferInternal for the callee. It runs after the remote offer is set and
     * sends the answer once it is applied locally.
     */
    private fun createAnswerInternal() {
        val pc = peerConnection ?: run {
            DebugLogger.e(TAG, "createAnswerInternal: peerConnection is null")
            return
        }
        DebugLogger.d(TAG, "createAnswerInternal: creating answer")
        val constraints = MediaConstraints()
        pc.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                DebugLogger.d(TAG, "createAnswer success")
                DebugLogger.i(TAG, "SDP answer:\n${desc.description.take(500)}")
                pc.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        DebugLogger.d(TAG, "setLocalDescription(answer) success")
                        // For the callee this is the first status change after incoming; connected
                        // follows from the ICE callback.
                        lastStatusText = context.getString(R.string.voice_call_connecting)
                        onUi(VoiceUiState(true, lastStatusText, micMuted, speakerOn))
                        sendSignaling(JSONObject().apply {
                            put("kind", "answer")
                            put("sdp", desc.description)
                        })
                    }
                    override fun onSetFailure(p0: String) {
                        DebugLogger.e(TAG, "setLocalDescription(answer) failed: $p0")
                        showDebugToast("setLocalDescription(answer) failed: $p0")
                        endCall(true)
                    }
                }, desc)
            }
            override fun onCreateFailure(p0: String) {
                DebugLogger.e(TAG, "createAnswer failed: $p0")
                showDebugToast("createAnswer failed: $p0")
                endCall(true)
            }
        }, constraints)
    }

    /**
     * Single-shot teardown: the ended check and set make a second call a no-op. It resets role and
     * restart state and returns audio to normal mode.
     */
    private fun disposePeer() {
        if (ended) {
            DebugLogger.w(TAG, "disposePeer: already ended")
            return
        }
        // Set before any release, so WebRTC callbacks and queued tasks that check ended stop right
        // away.
        ended = true
        DebugLogger.d(TAG, "disposePeer: cleaning up")
        // The field is cleared before close, so timeout checks find no connection. The connection
        // is closed and disposed before the track and source it uses are disposed.
        val pc = peerConnection
        peerConnection = null
        try { pc?.close(); pc?.dispose() } catch (e: Exception) {
            DebugLogger.w(TAG, "disposePeer: peerConnection.close failed: ${e.message}")
        }
        try { audioTrack?.dispose() } catch (e: Exception) {
            DebugLogger.w(TAG, "disposePeer: audioTrack.dispose failed: ${e.message}")
        }
        audioTrack = null
        try { audioSource?.dispose() } catch (e: Exception) {
            DebugLogger.w(TAG, "disposePeer: audioSource.dispose failed: ${e.message}")
        }
        audioSource = null
        // Buffered candidates belong to this connection and are dropped with it.
        pendingIce.clear()
        isCaller = false
        iceRestartAttempted = false
        audioModeInCall(false)

        // Stops a disclaimer still playing when the call ends; errors are ignored because the
        // player may be in any state.
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (_: Exception) {}
        mediaPlayer = null

        try {
            tts?.stop()
            tts?.shutdown()
        } catch (_: Exception) {}
        tts = null

        DebugLogger.d(TAG, "disposePeer: cleanup complete")
    }
    
    /**
     * Both are created lazily by playRecordingDisclaimer and released in disposePeer.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var tts: TextToSpeech? = null

    /**
     * Plays a cached WAV from the cache directory if one exists. Otherwise, or if playback throws,
     * it speaks the fixed sentence through TextToSpeech.
     */
    private fun playRecordingDisclaimer() {
        // Try cached WAV file first
        val wavFile = File(context.cacheDir, "tts-disclaimer.wav")
        if (wavFile.exists()) {
            try {
                mediaPlayer = MediaPlayer().apply {
                    setDataSource(wavFile.absolutePath)
                    // prepare is synchronous and runs on the main thread, since this is reached
                    // only through a posted task.
                    prepare()
                    start()
                }
                DebugLogger.d(TAG, "playRecordingDisclaimer: playing cached WAV")
                return
            } catch (e: Exception) {
                DebugLogger.w(TAG, "playRecordingDisclaimer: MediaPlayer failed, falling back to TTS: ${e.message}")
            }
        }

        // Fallback to TTS
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // QUEUE_FLUSH drops any queued speech, and "call-disclaimer" is the utterance id.
                tts?.speak(
                    "This call will be recorded for quality monitoring and training perspective.",
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "call-disclaimer"
                )
                DebugLogger.d(TAG, "playRecordingDisclaimer: TTS speaking")
            } else {
                DebugLogger.w(TAG, "playRecordingDisclaimer: TTS init failed status=$status")
            }
        }
    }

    /**
     * Switches the audio manager between communication and normal mode. Failures are swallowed so
     * audio routing never breaks call setup or teardown.
     */
    private fun audioModeInCall(enabled: Boolean) {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = if (enabled) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
            if (enabled) {
                // Apply the current speaker setting
                am.isSpeakerphoneOn = speakerOn
            }
        } catch (_: Exception) {}
    }

    /**
     * Order matters. The connection must exist before the track is added, and the track must be
     * added before the offer so the offer carries audio.
     */
    private fun startOutgoingCallMain() {
        if (ended) {
            DebugLogger.w(TAG, "startOutgoingCall ignored: session already ended")
            return
        }
        isCaller = true
        audioModeInCall(true)
        lastStatusText = context.getString(R.string.voice_call_calling)
        // false, because a new track starts enabled; micMuted would also read false before the
        // track exists.
        onUi(VoiceUiState(true, lastStatusText, false, speakerOn))
        DebugLogger.d(TAG, "startOutgoingCall: creating peer connection")
        ensurePeerConnection()
        addLocalAudioTrack()
        createOfferInternal()
    }

    /**
     * Sends at most one hangup, because disposePeer sets ended. It stops recording, tears down,
     * hides the UI, then reports the recording and the end.
     */
    private fun endCallMain(sendHangup: Boolean) {
        if (!ended && sendHangup) {
            try {
                sendSignaling(JSONObject().apply {
                    put("kind", "hangup")
                })
                DebugLogger.d(TAG, "endCall: hangup sent")
            } catch (e: Exception) {
                DebugLogger.w(TAG, "endCall: hangup send failed: ${e.message}")
            }
        }

        // Stopped before disposal, so the recording is finalised while the session state is still
        // intact. A null path skips onRecordingReady.
        val recordingPath = callRecorder.stopRecording()
        disposePeer()
        // The only snapshot with visible false, and the status is blank.
        onUi(VoiceUiState(false, "", false, speakerOn))

        if (recordingPath != null) {
            DebugLogger.i(TAG, "endCall: recording saved to $recordingPath")
            onRecordingReady?.invoke(recordingPath)
        }
        onSessionEnded?.invoke()
    }

    /**
     * Muting disables the local track rather than removing it, so micMuted reads it back from the
     * track. With no track, only the UI changes.
     */
    private fun setMutedMain(muted: Boolean) {
        if (ended) return
        audioTrack?.setEnabled(!muted)
        // If no status has been set yet, the connected text is shown.
        onUi(VoiceUiState(true, lastStatusText.ifEmpty {
            context.getString(R.string.voice_call_connected)
        }, muted, speakerOn))
    }

    /**
     * speakerOn is stored even if the audio manager call throws, so the next audioModeInCall(true)
     * applies it again.
     */
    private fun setSpeakerMain(enabled: Boolean) {
        if (ended) return
        speakerOn = enabled
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.isSpeakerphoneOn = enabled
        } catch (e: Exception) {
            DebugLogger.w(TAG, "setSpeaker failed: ${e.message}")
        }
        onUi(VoiceUiState(true, lastStatusText.ifEmpty {
            context.getString(R.string.voice_call_connected)
        }, micMuted, speakerOn))
    }

    /**
     * Example: posted at remote description time, and 30 s later the state is CHECKING, so the
     * call ends. If it reads CONNECTED, only a log line is written.
     */
    private fun iceTimeoutCheckMain() {
        if (ended) return
        // A null connection means disposePeer has already run, so there is nothing to check.
        val pc = peerConnection ?: return
        val state = pc.iceConnectionState()
        if (state != PeerConnection.IceConnectionState.CONNECTED &&
            state != PeerConnection.IceConnectionState.COMPLETED &&
            state != PeerConnection.IceConnectionState.CLOSED
        ) {
            DebugLogger.e(TAG, "ICE connection timeout; state=$state")
            showDebugToast("Call failed: network connection issue")
            endCall(true)
        } else {
            DebugLogger.d(TAG, "ICE timeout check passed; state=$state")
        }
    }

    /**
     * Posted 1 s after connecting; the ended check skips the disclaimer if the call has hung up in
     * the meantime.
     */
    private fun playDisclaimerAfterConnectMain() {
        if (!ended) {
            playRecordingDisclaimer()
        }
    }

    /**
     * Runs 15 s after restartIce. The same three states count as recovered as in the 30 s check;
     * anything else ends the call with a hangup.
     */
    private fun checkIceRecoveryTimeoutMain() {
        if (!ended && peerConnection != null) {
            val currentState = peerConnection?.iceConnectionState()
            if (currentState != PeerConnection.IceConnectionState.CONNECTED &&
                currentState != PeerConnection.IceConnectionState.COMPLETED &&
                currentState != PeerConnection.IceConnectionState.CLOSED) {
                DebugLogger.e(TAG, "ICE restart also failed; state=$currentState")
                showDebugToast("Call failed: network connection issue")
                endCall(true)
            }
        }
    }

    /**
     * Static entry points that forward to the private main-thread methods.
     */
    companion object {
        private const val TAG = "VoiceCall"

        @JvmStatic
        fun startOutgoingCallOnMain(s: VoiceCallSession) = s.startOutgoingCallMain()

        @JvmStatic
        fun handleSignalingOnMain(s: VoiceCallSession, envelope: JSONObject) = s.handleSignalingMain(envelope)

        @JvmStatic
        fun endCallOnMain(s: VoiceCallSession, sendHangup: Boolean) = s.endCallMain(sendHangup)

        @JvmStatic
        fun setMutedOnMain(s: VoiceCallSession, muted: Boolean) = s.setMutedMain(muted)

        @JvmStatic
        fun setSpeakerOnMain(s: VoiceCallSession, enabled: Boolean) = s.setSpeakerMain(enabled)

        @JvmStatic
        fun showDebugToastOnMain(s: VoiceCallSession, message: String) {
            // Long toast, prefixed with "Debug: " so it stands out from normal UI text.
            Toast.makeText(s.context, "Debug: $message", Toast.LENGTH_LONG).show()
        }

        @JvmStatic
        fun startIceTimeoutOnMain(s: VoiceCallSession) = s.iceTimeoutCheckMain()

        @JvmStatic
        fun playDisclaimerAfterConnect(s: VoiceCallSession) = s.playDisclaimerAfterConnectMain()

        @JvmStatic
        fun checkIceRecoveryTimeout(s: VoiceCallSession) = s.checkIceRecoveryTimeoutMain()

        /**
         * Parse iceServers from a JSON object.
         * Expected shape: { "iceServers": [ { "urls":[...], "username":"", "credential":"" }, ... ]
         */
        fun parseIceServers(payload: JSONObject): List<PeerConnection.IceServer> {
            val out = mutableListOf<PeerConnection.IceServer>()
            // Without an "iceServers" array, a single default STUN server is returned.
            val arr = payload.optJSONArray("iceServers") ?: return listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // get throws JSONException when "urls" is missing, so one malformed entry fails
                // the whole parse.
                val urlsAny = o.get("urls")
                val urls: List<String> = when (urlsAny) {
                    is String -> listOf(urlsAny)
                    is JSONArray -> (0 until urlsAny.length()).map { urlsAny.getString(it) }
                    else -> emptyList()
                }
                val username = o.optString("username", "")
                val credential = o.optString("credential", "")
                for (url in urls) {
                    val builder = PeerConnection.IceServer.builder(url)
                    // Credentials are attached only when both the username and the credential are
                    // non-empty.
                    if (username.isNotEmpty() && credential.isNotEmpty()) {
                        builder.setUsername(username).setPassword(credential)
                    }
                    out.add(builder.createIceServer())
                }
            }
            // The same default server is used if no entry produced a URL, so the result is never
            // empty.
            if (out.isEmpty()) {
                out.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
            }
            return out
        }
    }
}

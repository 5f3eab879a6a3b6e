/*
 * Stand-in for WebRTC (org.webrtc, the io.github.webrtc-sdk:android engine), whose native library
 * can't load on the JVM. It stays the app's dependency; this test-side copy of the classes that
 * VoiceCallSession, WebRtcHelper and SimpleSdpObserver call comes first on the test class path.
 * Peer connections of one process find each other through their ICE credentials: createOffer and
 * createAnswer write an SDP with this connection's ice-ufrag and its tracks, setLocalDescription
 * gathers one candidate (a host candidate, or one relay candidate per TURN server in relay-only
 * mode), and the ICE state turns CHECKING then CONNECTED on both sides once each holds the other's
 * description and one side has added a candidate of the other. No media flows. Callbacks run on
 * one signalling thread, as the native engine's do.
 */
package org.webrtc

import android.content.Context
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Where the connections of this process meet: ICE ufrag -> connection, and the signalling thread. */
private object Network {
    val byUfrag = HashMap<String, PeerConnection>()
    val ports = AtomicInteger(50000)
    val signaling = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    /**
     * Only OFFER and ANSWER exist here; the library's type also has PRANSWER and ROLLBACK.
     */
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

/**
 * Empty in this stub, so createOffer and createAnswer ignore the constraints; the library's class
 * holds mandatory and optional key-value lists that are passed to the engine.
 */
class MediaConstraints

open class MediaStreamTrack(private val id: String, private val kind: String) {
    private var enabled = true
    fun id() = id
    fun kind() = kind
    fun enabled() = enabled
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    /**
     * Does nothing here, so a track stays usable after dispose; in the library it frees the native
     * track, and later calls on it throw IllegalStateException.
     */
    open fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class AudioSource internal constructor() {
    fun dispose() {}
}

class MediaStream(@JvmField val id: String)

class RtpSender internal constructor()

class RtpReceiver(private val track: MediaStreamTrack) {
    fun track() = track
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class PeerConnection internal constructor(private val config: RTCConfiguration, private val observer: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class TcpCandidatePolicy { ENABLED, DISABLED }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class CandidateNetworkPolicy { ALL, LOW_COST }
    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }

    class IceServer(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder internal constructor(private val url: String) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(listOf(url), username, password)
        }

        companion object {
            @JvmStatic
            fun builder(url: String) = Builder(url)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var bundlePolicy = BundlePolicy.BALANCED
        @JvmField var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        @JvmField var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        @JvmField var candidateNetworkPolicy = CandidateNetworkPolicy.ALL
        @JvmField var iceTransportsType = IceTransportsType.ALL
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
    }

    private val ufrag = UUID.randomUUID().toString().take(8)
    private val tracks = ArrayList<Pair<MediaStreamTrack, List<String>>>()
    private val gatheredPorts = ArrayList<Int>()
    private val remoteCandidates = ArrayList<IceCandidate>()
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var signalingState = SignalingState.STABLE
    private var iceState = IceConnectionState.NEW

    init {
        synchronized(Network) { Network.byUfrag[ufrag] = this }
    }

    private fun later(block: () -> Unit) = Network.signaling.execute { synchronized(Network) { block() } }

    fun getRemoteDescription(): SessionDescription? = synchronized(Network) { remoteDescription }

    fun iceConnectionState(): IceConnectionState = synchronized(Network) { iceState }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        synchronized(Network) { tracks.add(track to streamIds) }
        return RtpSender()
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) = later {
        if (signalingState == SignalingState.CLOSED) sdpObserver.onCreateFailure("PeerConnection is closed")
        else sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) = later {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) sdpObserver.onCreateFailure("No remote offer to answer")
        else sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    private fun sdp() = buildString {
        append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n")
        append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:${ufrag.reversed()}\r\na=mid:0\r\n")
        append(if (tracks.isEmpty()) "a=recvonly\r\n" else "a=sendrecv\r\n")
        tracks.forEach { (track, streams) -> streams.forEach { append("a=msid:$it ${track.id()}\r\n") } }
        append("a=rtpmap:111 opus/48000/2\r\n")
    }

    private fun ufragOf(description: SessionDescription?) =
        description?.description?.lineSequence()?.firstOrNull { it.startsWith("a=ice-ufrag:") }?.substringAfter(':')?.trim()

    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) = later {
        val next = when {
            description.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE -> SignalingState.HAVE_LOCAL_OFFER
            description.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER -> SignalingState.STABLE
            else -> null
        }
        if (next == null || ufragOf(description) != ufrag) {
            sdpObserver.onSetFailure("Called in wrong state: $signalingState")
            return@later
        }
        localDescription = description
        signalingState = next
        observer.onSignalingChange(next)
        sdpObserver.onSetSuccess()
        gather()
        connectIfPaired()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) = later {
        val next = when {
            description.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE -> SignalingState.HAVE_REMOTE_OFFER
            description.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER -> SignalingState.STABLE
            else -> null
        }
        if (next == null || ufragOf(description) == null) {
            sdpObserver.onSetFailure(if (next == null) "Called in wrong state: $signalingState" else "No ICE credentials in SDP")
            return@later
        }
        remoteDescription = description
        signalingState = next
        observer.onSignalingChange(next)
        sdpObserver.onSetSuccess()
        connectIfPaired()
    }

    private fun gather() {
        if (gatheredPorts.isNotEmpty()) return
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        val turnHosts = config.iceServers.flatMap { it.urls }.filter { it.startsWith("turn") }.map { it.substringAfter(':').substringBefore(':').substringBefore('?') }
        val hosts = if (config.iceTransportsType == IceTransportsType.RELAY) turnHosts.map { it to "relay" } else listOf("127.0.0.1" to "host")
        hosts.forEachIndexed { i, (address, type) ->
            val port = Network.ports.incrementAndGet()
            gatheredPorts.add(port)
            observer.onIceCandidate(IceCandidate("0", 0, "candidate:${i + 1} 1 udp 2122260223 $address $port typ $type generation 0"))
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    /** Remote candidates are accepted once a remote description is set. */
    fun addIceCandidate(candidate: IceCandidate): Boolean = synchronized(Network) {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false
        remoteCandidates.add(candidate)
        later { connectIfPaired() }
        true
    }

    private fun holdsCandidateOf(other: PeerConnection) =
        remoteCandidates.any { c -> c.sdp.split(" ").getOrNull(5)?.toIntOrNull()?.let { it in other.gatheredPorts } == true }

    private fun connectIfPaired() {
        val peer = Network.byUfrag[ufragOf(remoteDescription) ?: return] ?: return
        if (ufragOf(peer.remoteDescription) != ufrag || localDescription == null || peer.localDescription == null) return
        if (!holdsCandidateOf(peer) && !peer.holdsCandidateOf(this)) return
        listOf(this to peer, peer to this).filter { it.first.iceState == IceConnectionState.NEW }.forEach { (pc, other) ->
            pc.changeIce(IceConnectionState.CHECKING)
            pc.changeIce(IceConnectionState.CONNECTED)
            other.tracks.forEach { (track, streams) ->
                pc.observer.onAddTrack(RtpReceiver(track), streams.map { MediaStream(it) }.toTypedArray())
            }
        }
    }

    private fun changeIce(state: IceConnectionState) {
        iceState = state
        observer.onIceConnectionChange(state)
    }

    fun restartIce() = later { observer.onRenegotiationNeeded() }

    fun dispose() = close()

    fun close() {
        synchronized(Network) {
            if (signalingState == SignalingState.CLOSED) return
            signalingState = SignalingState.CLOSED
            iceState = IceConnectionState.CLOSED
            Network.byUfrag.remove(ufrag)
            val peer = Network.byUfrag[ufragOf(remoteDescription) ?: ""]
            if (peer != null && peer.iceState == IceConnectionState.CONNECTED) later { peer.changeIce(IceConnectionState.DISCONNECTED) }
        }
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        /**
         * The module is ignored and the builder returned unchanged; the library's builder keeps it
         * as the audio device module of the factory it creates.
         */
        fun setAudioDeviceModule(module: org.webrtc.audio.AudioDeviceModule) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    /**
     * Never null in this stub, whereas the library returns null when the native peer connection
     * cannot be created.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}

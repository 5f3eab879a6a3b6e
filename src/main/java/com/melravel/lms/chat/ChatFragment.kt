/*
 * Shows one chatroom and runs its voice call. onViewCreated registers listeners on
 * ChatWebSocketManager, joins the room, and loads the user and the history in a coroutine.
 * Messages and signals are filtered by room id and posted to the main thread. Call signals go to a
 * live VoiceCallSession when one exists. Otherwise an offer waits in pendingOffer, with later
 * signals buffered, until an answer, a decline or a hangup. Starting or answering a call goes
 * through withMicPermission, whose parked action in afterMicPermission also carries an answer
 * chosen before the view existed.
 */
package com.melravel.lms.chat

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.melravel.lms.CallService
import com.melravel.lms.MainActivity
import com.melravel.lms.R
import com.melravel.lms.databinding.FragmentChatBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One chatroom: its messages, sending text and images, live messages from the WebSocket and a
 * voice call with the room's other member.
 */
class ChatFragment : Fragment() {

    companion object {
        private const val TAG = "ChatFragment"

        /**
         * The envelope is optional, and onCreate consumes it so it is acted on only once.
         */
        fun newInstance(chatroomId: Int, chatroomName: String?, envelope: String?) = ChatFragment().apply {
            arguments = Bundle().apply {
                putInt("chatroom_id", chatroomId)
                putString("chatroom_name", chatroomName)
                putString("incoming_envelope", envelope)
            }
        }

        @JvmStatic
        fun onBackClick(fragment: ChatFragment, view: View?) = fragment.parentFragmentManager.popBackStack()

        @JvmStatic
        fun onSendClick(fragment: ChatFragment, view: View?) = fragment.sendText()

        @JvmStatic
        fun onImagePickClick(fragment: ChatFragment, view: View?) = fragment.imagePicker.launch("image/*")

        @JvmStatic
        fun onImagePicked(fragment: ChatFragment, uri: Uri?) {
            // A cancelled pick gives null and uploads nothing.
            if (uri != null) fragment.uploadImage(uri)
        }

        @JvmStatic
        fun onToolbarMenuItemClick(fragment: ChatFragment, item: MenuItem): Boolean {
            // Returning false leaves other menu items to other handlers.
            if (item.itemId != R.id.action_voice_call) return false
            // A call starts only when no session exists and none is still being set up, so
            // repeated taps during setup start only one call.
            if (fragment.voiceSession == null && fragment.sessionStart?.isActive != true) fragment.withMicPermission { fragment.startOutgoingCall() }
            return true
        }

        @JvmStatic
        fun onMicPermissionResult(fragment: ChatFragment, granted: Boolean) {
            // The action is cleared before it runs, so a later result cannot replay it. On denial
            // it is dropped and a toast says the microphone is needed.
            val action = fragment.afterMicPermission
            fragment.afterMicPermission = null
            if (granted) {
                action?.invoke()
            } else {
                Toast.makeText(fragment.requireContext(), R.string.voice_call_mic_required, Toast.LENGTH_LONG).show()
            }
        }

        @JvmStatic
        fun onAnswerCallClick(fragment: ChatFragment, view: View?) =
            fragment.withMicPermission { fragment.answerIncomingCall() }

        @JvmStatic
        fun onDeclineCall(fragment: ChatFragment, view: View?) {
            // Stops the ringing, forgets the offer and its buffered signals, sends a hangup and
            // hides the bar.
            CallService.instance?.stopRinging()
            fragment.pendingOffer = null
            fragment.bufferedSignals.clear()
            fragment.webSocketManager.sendWebRtcSignal(fragment.chatroomId, JSONObject().put("kind", "hangup"))
            fragment.binding?.voiceCallBar?.visibility = View.GONE
        }

        @JvmStatic
        fun onMuteClick(fragment: ChatFragment, view: View?) {
            // Toggles from the state the session last reported. With no session, nothing happens.
            fragment.voiceSession?.setMuted(!fragment.micMuted)
        }

        @JvmStatic
        fun onSpeakerClick(fragment: ChatFragment, view: View?) {
            fragment.voiceSession?.setSpeaker(!fragment.speakerOn)
        }

        @JvmStatic
        fun onEndCallClick(fragment: ChatFragment, view: View?) {
            fragment.voiceSession?.endCall(true)
        }

        @JvmStatic
        fun applyVoiceUiState(fragment: ChatFragment, state: VoiceCallSession.VoiceUiState) {
            // The flags are cached even when the view is gone, so later toggles invert the right
            // value.
            fragment.micMuted = state.micMuted
            fragment.speakerOn = state.speakerOn
            val b = fragment.binding ?: return
            b.voiceCallMuteButton.setBackgroundResource(if (state.micMuted) R.color.decline else R.color.on_surface_variant)
            b.voiceCallSpeakerButton.setBackgroundResource(if (state.speakerOn) R.color.primary else R.color.on_surface_variant)
            b.voiceCallBar.visibility = if (state.visible) View.VISIBLE else View.GONE
            b.voiceCallStatus.text = state.status
            // A session's state always shows the in-call controls and hides answer and decline,
            // which showIncomingCall shows instead.
            b.voiceCallAnswerButton.visibility = View.GONE
            b.voiceCallDeclineButton.visibility = View.GONE
            b.voiceCallMuteButton.visibility = View.VISIBLE
            b.voiceCallSpeakerButton.visibility = View.VISIBLE
            b.voiceCallHangupButton.visibility = View.VISIBLE
            b.voiceCallMuteButton.contentDescription =
                fragment.getString(if (state.micMuted) R.string.voice_call_unmute else R.string.voice_call_mute)
            b.voiceCallSpeakerButton.contentDescription =
                fragment.getString(if (state.speakerOn) R.string.voice_call_speaker_off else R.string.voice_call_speaker)
        }

        @JvmStatic
        fun appendIncomingMessage(fragment: ChatFragment, message: ChatMessage) {
            // Nothing is shown until the history coroutine has created the adapter.
            fragment.adapter?.appendMessageIfNew(message) { fragment.scrollToBottom() }
        }
    }

    /**
     * Stays 0 until onCreate reads the argument, and the message and signal filters compare
     * against it.
     */
    var chatroomId: Int = 0
        private set
    /**
     * Non-null only between onCreateView and onDestroyView. Coroutines and posted work can outlive
     * the view, so they reach it through null checks.
     */
    private var binding: FragmentChatBinding? = null
    /**
     * Lives until onDestroy, longer than the view, and SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var apiClient: ChatApiClient
    private lateinit var webSocketManager: ChatWebSocketManager
    private var currentUser: ChatUser? = null
    private var adapter: MessageAdapter? = null
    private var voiceSession: VoiceCallSession? = null
    private var sessionStart: Job? = null
    /**
     * The offer awaiting an answer or a decline. bufferedSignals keeps, in order, the room's other
     * signals that arrive meanwhile.
     */
    private var pendingOffer: JSONObject? = null
    private val bufferedSignals = mutableListOf<JSONObject>()
    private var micMuted = false
    private var speakerOn = true
    /**
     * Holds an action waiting for the microphone permission, or an answer chosen before the view
     * existed.
     */
    private var afterMicPermission: (() -> Unit)? = null

    /**
     * These are field initializers because activity result launchers must be registered before the
     * fragment is started.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent(), ChatFragmentCallback(this, 0))
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission(), ChatFragmentCallback(this, 1))

    // WebSocket callbacks arrive on OkHttp's thread; the handlers run on the main thread.
    private val messageListener: (ChatMessage) -> Unit = { message ->
        if (message.chatroomId == chatroomId) mainHandler.post(ChatFragmentRunnable(this, 1, message))
    }
    /**
     * An envelope without chatroom_id reads as 0 and is dropped unless this room's id is also 0.
     */
    private val signalListener: (JSONObject) -> Unit = { envelope ->
        if (envelope.optInt("chatroom_id", 0) == chatroomId) mainHandler.post { handleSignal(envelope) }
    }
    /**
     * Runs on each connection, so the room is joined again after a reconnect.
     */
    private val connectListener: () -> Unit = { webSocketManager.joinChatroom(chatroomId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatroomId = requireArguments().getInt("chatroom_id")
        // Fragment arguments survive recreation, so the envelope is removed once taken and a
        // recreated fragment does not answer again.
        requireArguments().getString("incoming_envelope")?.let { setIncomingEnvelope(it) }
        requireArguments().remove("incoming_envelope")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentChatBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        val serverUrl = getString(R.string.server_url)
        apiClient = ChatApiClient.getInstance(requireContext())
        webSocketManager = ChatWebSocketManager.getInstance(apiClient.okHttpClient, serverUrl)

        b.toolbar.title = requireArguments().getString("chatroom_name") ?: getString(R.string.chat_title)
        b.toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        b.toolbar.setNavigationOnClickListener(ChatFragmentClickListener(this, 0))
        b.toolbar.inflateMenu(R.menu.chat_toolbar)
        b.toolbar.setOnMenuItemClickListener(ChatFragmentCallback<Any>(this, 2))
        b.voiceCallAnswerButton.setOnClickListener(ChatFragmentClickListener(this, 1))
        b.voiceCallDeclineButton.setOnClickListener(ChatFragmentClickListener(this, 2))
        b.voiceCallMuteButton.setOnClickListener(ChatFragmentClickListener(this, 3))
        b.voiceCallSpeakerButton.setOnClickListener(ChatFragmentClickListener(this, 4))
        b.voiceCallHangupButton.setOnClickListener(ChatFragmentClickListener(this, 5))
        b.attachButton.setOnClickListener(ChatFragmentClickListener(this, 6))
        b.sendButton.setOnClickListener(ChatFragmentClickListener(this, 7))
        b.recyclerView.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }

        // Listeners are added before connecting so nothing sent on connect is missed. The room is
        // also joined right away, before the drained signals are replayed.
        webSocketManager.addOnMessageListener(messageListener)
        webSocketManager.addOnWebRtcSignalListener(signalListener)
        webSocketManager.addOnConnectListener(connectListener)
        webSocketManager.connect()
        webSocketManager.joinChatroom(chatroomId)
        // Signals that arrived while no screen showed this room, such as the offer and its ICE
        webSocketManager.drainPendingSignals(chatroomId).forEach { handleSignal(it) }

        b.progressBar.visibility = View.VISIBLE
        // The adapter is created only after getMe returns, with 0 as the id if the user cannot be
        // loaded.
        scope.launch {
            currentUser = apiClient.getMe().getOrNull()
            val messageAdapter = MessageAdapter(currentUser?.id ?: 0, serverUrl)
            adapter = messageAdapter
            binding?.recyclerView?.adapter = messageAdapter
            // A failed load leaves the empty adapter and shows a toast, and the progress bar is
            // hidden either way.
            apiClient.getMessages(chatroomId)
                .onSuccess { messageAdapter.submitMessages(it); scrollToBottom() }
                .onFailure { toast("Failed to load messages: ${it.message}") }
            binding?.progressBar?.visibility = View.GONE
        }
        // Covers an offer set in onCreate before any view existed, where showIncomingCall shows
        // the bar or runs the parked answer.
        if (pendingOffer != null) showIncomingCall()
    }

    override fun onResume() {
        super.onResume()
        MainActivity.currentChatroomId = chatroomId
    }

    override fun onPause() {
        super.onPause()
        // Cleared only if no other room has claimed the field since.
        if (MainActivity.currentChatroomId == chatroomId) MainActivity.currentChatroomId = 0
    }

    override fun onDestroyView() {
        // Listeners go first so nothing more is posted for this view, and any call in progress
        // ends with it.
        webSocketManager.removeOnMessageListener(messageListener)
        webSocketManager.removeOnWebRtcSignalListener(signalListener)
        webSocketManager.removeOnConnectListener(connectListener)
        voiceSession?.endCall(true)
        binding?.recyclerView?.adapter = null // lets the adapter stop its preview fetches
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** An offer the user already answered (notification, overlay or call screen): answer it here. */
    fun setIncomingEnvelope(envelope: String) {
        pendingOffer = try { JSONObject(envelope) } catch (_: Exception) { return }
        // In onCreate there is no view yet, so the answer is parked without asking for permission,
        // and showIncomingCall runs it later from onViewCreated.
        if (binding != null) withMicPermission { answerIncomingCall() }
        else afterMicPermission = { answerIncomingCall() }
    }

    private fun handleSignal(envelope: JSONObject) {
        // Once a session exists, it receives every signal of the room, including this user's own.
        val session = voiceSession
        if (session != null) {
            session.handleSignalingEnvelope(envelope)
            return
        }
        val payload = envelope.optJSONObject("payload") ?: return
        // Drops this user's own signals, but until currentUser has loaded nothing is dropped here.
        if (currentUser != null && payload.optInt("from_user_id", 0) == currentUser?.id) return
        when (payload.optString("kind", "")) {
            "offer" -> {
                pendingOffer = envelope
                // A new offer replaces any earlier one and discards the signals buffered for it.
                bufferedSignals.clear()
                showIncomingCall()
            }
            "hangup" -> {
                pendingOffer = null
                bufferedSignals.clear()
                binding?.voiceCallBar?.visibility = View.GONE
            }
            else -> if (pendingOffer != null) bufferedSignals.add(envelope)
        }
    }

    private fun showIncomingCall() {
        val b = binding ?: return
        if (afterMicPermission != null) {
            // The call was answered before this screen opened
            withMicPermission(afterMicPermission!!)
            return
        }
        b.voiceCallBar.visibility = View.VISIBLE
        b.voiceCallStatus.setText(R.string.voice_call_incoming)
        b.voiceCallAnswerButton.visibility = View.VISIBLE
        b.voiceCallDeclineButton.visibility = View.VISIBLE
        b.voiceCallMuteButton.visibility = View.GONE
        b.voiceCallSpeakerButton.visibility = View.GONE
        b.voiceCallHangupButton.visibility = View.GONE
    }

    private fun withMicPermission(action: () -> Unit) {
        // With the permission granted the action runs now. Otherwise it is parked and the system
        // request is launched, to be run or dropped when the result arrives.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            afterMicPermission = null
            action()
        } else {
            afterMicPermission = action
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun startOutgoingCall() {
        createVoiceCallSession { it.startOutgoingCall() }
    }

    private fun answerIncomingCall() {
        // The offer is taken once, so a second answer finds nothing and returns.
        val offer = pendingOffer ?: return
        pendingOffer = null
        CallService.instance?.stopRinging()
        // The session gets the offer first, then the buffered signals in arrival order.
        createVoiceCallSession { session ->
            session.handleSignalingEnvelope(offer)
            bufferedSignals.forEach { session.handleSignalingEnvelope(it) }
            bufferedSignals.clear()
        }
    }

    private fun createVoiceCallSession(start: (VoiceCallSession) -> Unit) {
        // If the ICE config cannot be fetched, a toast is shown and no session is created, so
        // voiceSession stays null.
        sessionStart = scope.launch {
            val user = currentUser ?: apiClient.getMe().getOrNull()
            val config = apiClient.getWebRtcIceConfig().getOrElse {
                toast("Voice call failed: ${it.message}")
                return@launch
            }
            // An unknown user is passed as id 0. Signaling goes out over the room's WebSocket, and
            // UI state is posted to the main thread.
            val session = VoiceCallSession(
                requireContext(), chatroomId, user?.id ?: 0, VoiceCallSession.parseIceServers(config),
                sendSignaling = { payload -> webSocketManager.sendWebRtcSignal(chatroomId, payload) },
                onUi = { state -> mainHandler.post(ChatFragmentRunnable(this@ChatFragment, 0, state)) }
            )
            session.onRecordingReady = { path -> uploadRecording(path) }
            // The identity check keeps an old session that ends late from clearing a newer one.
            session.onSessionEnded = { if (voiceSession === session) voiceSession = null }
            // Set before start, so signals handled from now on go to this session and not to the
            // offer logic.
            voiceSession = session
            start(session)
        }
    }

    private fun uploadRecording(path: String) {
        // The session can end after this screen is gone, so no context is asked for here.
        val client = apiClient
        // Uses its own IO scope so the upload is not cancelled with the fragment, and failures are
        // only logged.
        CoroutineScope(Dispatchers.IO).launch {
            client.uploadCallRecording(chatroomId, path)
                .onFailure { DebugLogger.w(TAG, "Recording upload failed: ${it.message}") }
        }
    }

    private fun sendText() {
        val input = binding?.messageInput ?: return
        // Blank input sends nothing. The HTML form of the text is trimmed and sent, and the field
        // is cleared before the request returns.
        if (input.text.isNullOrBlank()) return
        val content = input.getHtmlContent().trim()
        input.text?.clear()
        scope.launch {
            apiClient.sendMessage(chatroomId, content)
                .onSuccess { appendIncomingMessage(this@ChatFragment, it) }
                .onFailure { toast("Failed to send: ${it.message}") }
        }
    }

    private fun uploadImage(uri: Uri) {
        scope.launch {
            apiClient.uploadChatFile(chatroomId, uri, requireContext())
                .onSuccess { file ->
                    val name = file.optString("name", "image")
                    // The file's name, or image if it has none, is used as both the text and the
                    // file name of an image message pointing at the returned url.
                    apiClient.sendMessage(chatroomId, name, "image", file.optString("url"), name)
                        .onSuccess { appendIncomingMessage(this@ChatFragment, it) }
                        .onFailure { toast("Failed to send: ${it.message}") }
                }
                .onFailure { toast("Upload failed: ${it.message}") }
        }
    }

    private fun scrollToBottom() {
        // With no adapter or no items, there is nothing to scroll to.
        val count = adapter?.itemCount ?: 0
        if (count > 0) binding?.recyclerView?.scrollToPosition(count - 1)
    }

    private fun toast(text: String) {
        // Uses context instead of requireContext, so a toast after detach is skipped instead of
        // throwing.
        context?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
    }
}

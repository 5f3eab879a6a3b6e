/*
 * Lists the user's chatrooms and opens one by replacing the container with a ChatFragment on the
 * back stack. The list loads when the view is created and again on each swipe. When the arguments
 * carry a room id, as after an answered call, that room opens once together with its offer
 * envelope.
 */
package com.melravel.lms.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.melravel.lms.R
import com.melravel.lms.databinding.FragmentChatListBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The Chat tab: the user's chatrooms from /api/chatrooms. A tap opens the room on the back stack.
 */
class ChatListFragment : Fragment() {

    companion object {
        private const val ARG_CHATROOM_ID = "chatroom_id"
        private const val ARG_ENVELOPE = "incoming_envelope"

        /** Opens the room at once and hands it the offer envelope of an answered call. */
        @JvmStatic
        fun newInstanceForIncomingCall(chatroomId: Int, envelope: String?) = ChatListFragment().apply {
            // onViewCreated reads these, and only a non-zero id opens a room.
            arguments = Bundle().apply {
                putInt(ARG_CHATROOM_ID, chatroomId)
                putString(ARG_ENVELOPE, envelope)
            }
        }
    }

    private var binding: FragmentChatListBinding? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * A direct chat is titled with the other member's name when present, otherwise with the room's
     * own name. A plain tap carries no envelope.
     */
    private val adapter = ChatListAdapter { chatroom ->
        val name = if (chatroom.isDirect && !chatroom.otherMemberName.isNullOrBlank()) chatroom.otherMemberName else chatroom.name
        openChatroom(chatroom.id, name, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentChatListBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        b.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        b.recyclerView.adapter = adapter
        b.swipeRefresh.setOnRefreshListener { loadChatrooms() }
        loadChatrooms()

        // savedInstanceState is null only on first creation, and removing the id stops a recreated
        // view from opening the room again. The restored back stack already holds the
        // ChatFragment.
        val incomingRoom = arguments?.getInt(ARG_CHATROOM_ID, 0) ?: 0
        if (incomingRoom != 0 && savedInstanceState == null) {
            openChatroom(incomingRoom, null, arguments?.getString(ARG_ENVELOPE))
            arguments?.remove(ARG_CHATROOM_ID)
        }
    }

    private fun loadChatrooms() {
        // The spinner shows for the first load too, not only for swipes.
        binding?.swipeRefresh?.isRefreshing = true
        scope.launch {
            val result = ChatApiClient.getInstance(requireContext()).getChatrooms()
            // The view may be gone when the request returns, and the result is then dropped.
            val b = binding ?: return@launch
            b.swipeRefresh.isRefreshing = false
            result.onSuccess { rooms ->
                adapter.submitList(rooms)
                // The empty message shows only after a successful result with no rooms.
                b.emptyText.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE
            }.onFailure {
                Toast.makeText(requireContext(), "Failed to load chats: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openChatroom(chatroomId: Int, name: String?, envelope: String?) {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ChatFragment.newInstance(chatroomId, name, envelope))
            .addToBackStack(null)
            .commit()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Cancelled after the view is gone; the binding checks cover loads that finish in between.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}

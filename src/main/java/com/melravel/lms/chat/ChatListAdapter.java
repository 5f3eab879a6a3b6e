/*
 * Shows a list of chatrooms in a RecyclerView, and DiffUtil compares each new list with the old so
 * that only changed rows are rebound. Each row inflates the chat list item layout. bind fills in
 * the title, the avatar letter, the last-message preview and a formatted time, then sets a click
 * listener that hands the chatroom to the callback given to the constructor. Timestamps arrive as
 * UTC strings and show as a time of day or a short date.
 */
package com.melravel.lms.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.melravel.lms.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class ChatListAdapter extends ListAdapter<Chatroom, ChatListAdapter.ViewHolder> {
    private final Function1<Chatroom, Unit> onItemClick;

    public static final class DiffCallback extends DiffUtil.ItemCallback<Chatroom> {
        @Override // DiffUtil.ItemCallback
        public boolean areContentsTheSame(Chatroom oldItem, Chatroom newItem) {
            return oldItem.equals(newItem);
        }

        @Override // DiffUtil.ItemCallback
        public boolean areItemsTheSame(Chatroom oldItem, Chatroom newItem) {
            // Rows count as the same item when their ids match, so an edited chatroom updates in
            // place; equals then decides whether its contents need rebinding.
            return oldItem.getId() == newItem.getId();
        }
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView avatarText;
        private final TextView timeText;
        private final TextView nameText = this.itemView.findViewById(R.id.nameText);
        private final TextView previewText = this.itemView.findViewById(R.id.previewText);

        public ViewHolder(View view) {
            super(view);
            this.avatarText = this.itemView.findViewById(R.id.avatarText);
            this.timeText = this.itemView.findViewById(R.id.timeText);
        }

        public static void onItemViewClick(ChatListAdapter adapter, Chatroom chatroom, View view) {
            adapter.onItemClick.invoke(chatroom);
        }

        public final void bind(Chatroom chatroom) {
            // The title is the other member's name only for a direct room whose other-member name
            // is not blank. Otherwise a room named Lobby shows as Announcements, and any other
            // room shows its own name.
            String otherMemberName = (!chatroom.isDirect() || chatroom.getOtherMemberName() == null || StringsKt.isBlank(chatroom.getOtherMemberName())) ? "Lobby".equals(chatroom.getName()) ? "Announcements" : chatroom.getName() : chatroom.getOtherMemberName();
            this.nameText.setText(otherMemberName);
            // The avatar is the title's first character in upper case, and an empty title gives an
            // empty avatar.
            this.avatarText.setText(StringsKt.take(otherMemberName, 1).toUpperCase(Locale.ROOT));
            this.previewText.setText(chatroom.getLastMessage() != null ? chatroom.getLastMessage() : "No messages yet");
            this.timeText.setText(ChatListAdapter.this.formatTimestamp(chatroom.getLastMessageAt()));
            this.itemView.setOnClickListener(new ViewHolderClickListener(ChatListAdapter.this, 3, chatroom));
        }
    }

    public ChatListAdapter(Function1<Chatroom, Unit> onItemClick) {
        super(new DiffCallback());
        this.onItemClick = onItemClick;
    }

    private final String formatTimestamp(String timestamp) {
        if (timestamp == null || StringsKt.isBlank(timestamp)) {
            return "";
        }
        try {
            // The pattern needs a dot, three millisecond digits and a literal Z, so a string
            // without milliseconds fails to parse and is shown as it came.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            // The trailing 'Z' marks the timestamp as UTC
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = parser.parse(timestamp);
            // A null date, like any exception caught below, shows the raw string rather than a
            // blank.
            if (date == null) {
                return timestamp;
            }
            // Older than a day shows the date, otherwise the time of day
            boolean olderThanDay = (new Date().getTime() - date.getTime()) / 86400000L >= 1;
            SimpleDateFormat outputFormat = new SimpleDateFormat(olderThanDay ? "dd/MM/yy" : "HH:mm", Locale.getDefault());
            return outputFormat.format(date);
        } catch (Exception e) {
            return timestamp;
        }
    }

    @Override // ListAdapter
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override // ListAdapter
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_list, parent, false);
        return new ViewHolder(view);
    }
}

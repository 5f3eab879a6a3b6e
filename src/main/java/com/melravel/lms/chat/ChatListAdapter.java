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
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * List adapter that diffs chatrooms by id and content. A click on a row passes that row's chatroom
 * to onItemClick.
 */
public final class ChatListAdapter extends ListAdapter {
    private final Function1<Chatroom, Unit> onItemClick;

    public static final class DiffCallback extends DiffUtil.ItemCallback {
        @Override // DiffUtil.ItemCallback
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return areContentsTheSame((Chatroom) oldItem, (Chatroom) newItem);
        }

        @Override // DiffUtil.ItemCallback
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return areItemsTheSame((Chatroom) oldItem, (Chatroom) newItem);
        }

        public boolean areContentsTheSame(Chatroom oldItem, Chatroom newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            // Content equality relies on Chatroom.equals, so only differences it detects cause a
            // rebind.
            return oldItem.equals(newItem);
        }

        public boolean areItemsTheSame(Chatroom oldItem, Chatroom newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            // The same id means the same row, so a changed name or message updates that row in
            // place instead of replacing it.
            return oldItem.getId() == newItem.getId();
        }
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView avatarText;
        private final TextView timeText;
        private final TextView nameText = (TextView) this.itemView.findViewById(R.id.nameText);
        private final TextView previewText = (TextView) this.itemView.findViewById(R.id.previewText);

        public ViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            this.avatarText = (TextView) this.itemView.findViewById(R.id.avatarText);
            this.timeText = (TextView) this.itemView.findViewById(R.id.timeText);
        }

        public static void onItemViewClick(ChatListAdapter adapter, Chatroom chatroom, View view) {
            bind$lambda$0(adapter, chatroom, view);
        }

        private static final void bind$lambda$0(ChatListAdapter chatListAdapter, Chatroom chatroom, View view) {
            Intrinsics.checkNotNullParameter(chatListAdapter, "this$0");
            Intrinsics.checkNotNullParameter(chatroom, "$chatroom");
            chatListAdapter.onItemClick.invoke(chatroom);
        }

        public final void bind(Chatroom chatroom) {
            Intrinsics.checkNotNullParameter(chatroom, "chatroom");
            // Direct chats with a usable other-member name show that name. Otherwise the room name
            // is shown, with "Lobby" replaced by "Announcements".
            String otherMemberName = (!chatroom.isDirect() || chatroom.getOtherMemberName() == null || StringsKt.isBlank(chatroom.getOtherMemberName())) ? Intrinsics.areEqual(chatroom.getName(), "Lobby") ? "Announcements" : chatroom.getName() : chatroom.getOtherMemberName();
            this.nameText.setText(otherMemberName);
            TextView avatarView = this.avatarText;
            // Upper-casing with Locale.ROOT keeps the avatar letter independent of the device
            // language.
            String initial = StringsKt.take(otherMemberName, 1).toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(initial, "toUpperCase(...)");
            avatarView.setText(initial);
            this.previewText.setText(chatroom.getLastMessage() != null ? chatroom.getLastMessage() : "No messages yet");
            this.timeText.setText(ChatListAdapter.this.formatTimestamp(chatroom.getLastMessageAt()));
            // The listener is reset on every bind, so a recycled view never keeps the previous
            // chatroom as its click target.
            this.itemView.setOnClickListener(new ViewHolderClickListener(ChatListAdapter.this, 3, chatroom));
        }
    }

    public ChatListAdapter(Function1<Chatroom, Unit> onItemClick) {
        super(new DiffCallback());
        Intrinsics.checkNotNullParameter(onItemClick, "onItemClick");
        this.onItemClick = onItemClick;
    }

    @Override // ListAdapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    private final String formatTimestamp(String timestamp) {
        // A null timestamp returns an empty string without reaching the parser.
        if (timestamp == null || StringsKt.isBlank(timestamp)) {
            return "";
        }
        try {
            // Input without the millisecond part, or with an offset instead of a literal Z,
            // throws. The catch then returns the raw text.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            // The trailing 'Z' marks the timestamp as UTC
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = parser.parse(timestamp);
            if (date == null) {
                return timestamp;
            }
            // Older than a day shows the date, otherwise the time of day
            boolean olderThanDay = (new Date().getTime() - date.getTime()) / 86400000L >= 1;
            // The output uses the device's default time zone, so the shown value is local even
            // though parsing used UTC.
            SimpleDateFormat outputFormat = new SimpleDateFormat(olderThanDay ? "dd/MM/yy" : "HH:mm", Locale.getDefault());
            String formatted = outputFormat.format(date);
            Intrinsics.checkNotNull(formatted);
            return formatted;
        } catch (Exception e) {
            return timestamp;
        }
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Object item = getItem(position);
        Intrinsics.checkNotNullExpressionValue(item, "getItem(...)");
        holder.bind((Chatroom) item);
    }

    @Override // ListAdapter
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_list, parent, false);
        Intrinsics.checkNotNull(view);
        return new ViewHolder(view);
    }
}

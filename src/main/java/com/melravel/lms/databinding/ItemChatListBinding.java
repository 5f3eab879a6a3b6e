/*
 * Binds one row of the chat list: a LinearLayout root with four text views for avatar, name,
 * preview and time. inflate builds the row and passes it to bind, which finds each child by id and
 * fails at once if any is absent, so a returned holder has no null fields.
 */
package com.melravel.lms.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melravel.lms.R;

/**
 * 收件箱列表项视图绑定
 */
public final class ItemChatListBinding {
    private final LinearLayout rootView;

    public final TextView avatarText;

    public final TextView nameText;

    public final TextView previewText;

    public final TextView timeText;

    public static ItemChatListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    public static ItemChatListBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so the parent only supplies layout params; with attachToParent
        // true the row is added to parent afterwards, which needs parent to be non-null.
        View view = inflater.inflate(R.layout.item_chat_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public LinearLayout getRootView() {
        return rootView;
    }

    private ItemChatListBinding(LinearLayout rootView, TextView avatarText, TextView nameText,
            TextView previewText, TextView timeText) {
        this.rootView = rootView;
        this.avatarText = avatarText;
        this.nameText = nameText;
        this.previewText = previewText;
        this.timeText = timeText;
    }

    public static ItemChatListBinding bind(View view) {
        // Lookups run avatar, name, preview, time; the first null ends the chain and leaves id
        // pointing at that view, which getResourceName turns into the name used in the message.
        int id = R.id.avatarText;
        TextView avatarTextView = (TextView) ViewBindings.findChildViewById(view, id);
        if (avatarTextView != null) {
            id = R.id.nameText;
            TextView nameTextView = (TextView) ViewBindings.findChildViewById(view, id);
            if (nameTextView != null) {
                id = R.id.previewText;
                TextView previewTextView = (TextView) ViewBindings.findChildViewById(view, id);
                if (previewTextView != null) {
                    id = R.id.timeText;
                    TextView timeTextView = (TextView) ViewBindings.findChildViewById(view, id);
                    if (timeTextView != null) {
                        // Reached only when all four lookups succeed; a row whose top view is not
                        // a LinearLayout throws ClassCastException at this cast.
                        return new ItemChatListBinding((LinearLayout) view, avatarTextView, nameTextView,
                                previewTextView, timeTextView);
                    }
                }
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

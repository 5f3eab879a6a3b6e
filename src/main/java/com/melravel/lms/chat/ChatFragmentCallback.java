/*
 * Routes activity results and toolbar menu clicks to static handlers on ChatFragment, and picks
 * the activity-result handler by an integer action code fixed at construction.
 */
package com.melravel.lms.chat;

import android.net.Uri;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.Toolbar;

public final class ChatFragmentCallback<O> implements ActivityResultCallback<O>, Toolbar.OnMenuItemClickListener {
    public final int action;
    public final ChatFragment fragment;

    public ChatFragmentCallback(ChatFragment chatFragment, int action) {
        this.action = action;
        this.fragment = chatFragment;
    }

    @Override // ActivityResultCallback
    public void onActivityResult(O result) {
        // Action 0 casts the result to a picked image Uri. Any other code casts it to Boolean for
        // the microphone permission result, so a code paired with the wrong result type throws
        // ClassCastException.
        switch (this.action) {
            case 0:
                ChatFragment.onImagePicked(this.fragment, (Uri) result);
                break;
            default:
                ChatFragment.onMicPermissionResult(this.fragment, (Boolean) result);
                break;
        }
    }

    @Override // Toolbar.OnMenuItemClickListener
    public boolean onMenuItemClick(MenuItem menuItem) {
        return ChatFragment.onToolbarMenuItemClick(this.fragment, menuItem);
    }
}

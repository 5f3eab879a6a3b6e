package com.melravel.lms.chat;

import android.net.Uri;
import android.view.MenuItem;

import m.f1_2;

/**
 * action 0 treats the result as a picked image Uri. Any other value treats it as the microphone
 * permission Boolean. A mismatched result type throws ClassCastException.
 */
public final class ChatFragmentCallback implements c.b_2, f1_2 {
    public final int action;
    public final ChatFragment fragment;

    public ChatFragmentCallback(ChatFragment chatFragment, int action) {
        this.action = action;
        this.fragment = chatFragment;
    }

    @Override // c.b_2
    public void a(Object obj) {
        int currentAction = this.action;
        ChatFragment chatFragment = this.fragment;
        switch (currentAction) {
            case 0:
                ChatFragment.onImagePicked(chatFragment, (Uri) obj);
                break;
            default:
                ChatFragment.onMicPermissionResult(chatFragment, (Boolean) obj);
                break;
        }
    }

    /**
     * Menu clicks go to the toolbar handler whatever action is set.
     */
    @Override // m.f1_2
    public boolean onMenuItemClick(MenuItem menuItem) {
        return ChatFragment.onToolbarMenuItemClick(this.fragment, menuItem);
    }
}

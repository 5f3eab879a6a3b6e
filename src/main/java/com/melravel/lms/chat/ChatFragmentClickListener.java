/*
 * Sends view clicks to one of ChatFragment's static click handlers, chosen by an integer action
 * code set when the listener is built, so one class serves every button.
 */
package com.melravel.lms.chat;

import android.view.View;

public final class ChatFragmentClickListener implements View.OnClickListener {
    public final int action;
    public final ChatFragment fragment;

    public ChatFragmentClickListener(ChatFragment chatFragment, int action) {
        this.action = action;
        this.fragment = chatFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Codes 0 to 6 map to back, answer, decline, mute, speaker, end call and image pick. Every
        // other code, such as 7 or -1, falls through to the send handler.
        switch (this.action) {
            case 0:
                ChatFragment.onBackClick(this.fragment, view);
                break;
            case 1:
                ChatFragment.onAnswerCallClick(this.fragment, view);
                break;
            case 2:
                ChatFragment.onDeclineCall(this.fragment, view);
                break;
            case 3:
                ChatFragment.onMuteClick(this.fragment, view);
                break;
            case 4:
                ChatFragment.onSpeakerClick(this.fragment, view);
                break;
            case 5:
                ChatFragment.onEndCallClick(this.fragment, view);
                break;
            case 6:
                ChatFragment.onImagePickClick(this.fragment, view);
                break;
            default:
                ChatFragment.onSendClick(this.fragment, view);
                break;
        }
    }
}

/*
 * Runs one of four deferred actions on two untyped arguments, chosen by an action code. The casts
 * tie each code to its argument types, so first and second must match the chosen case.
 */
package com.melravel.lms.chat;

import org.json.JSONObject;

public final class ChatFragmentRunnable implements Runnable {
    public final int action;
    public final Object first;
    public final Object second;

    public ChatFragmentRunnable(Object first, int action, Object second) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Codes 0 and 1 expect a ChatFragment with a voice UI state or a message. Code 2 and every
        // other code expect a VoiceCallSession with a string or a signaling JSONObject.
        switch (this.action) {
            case 0:
                ChatFragment.applyVoiceUiState((ChatFragment) this.first, (VoiceCallSession.VoiceUiState) this.second);
                break;
            case 1:
                ChatFragment.appendIncomingMessage((ChatFragment) this.first, (ChatMessage) this.second);
                break;
            case 2:
                VoiceCallSession.showDebugToastOnMain((VoiceCallSession) this.first, (String) this.second);
                break;
            default:
                VoiceCallSession.handleSignalingOnMain((VoiceCallSession) this.first, (JSONObject) this.second);
                break;
        }
    }
}

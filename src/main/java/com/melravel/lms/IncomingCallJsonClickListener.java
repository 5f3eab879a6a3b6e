/*
 * Holds a context, a JSON payload and a chatroom id so that a click can forward all three, with
 * the clicked view, to IncomingCallOverlay.onAnswerClick.
 */
package com.melravel.lms;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public final class IncomingCallJsonClickListener implements View.OnClickListener {
    public final int chatroomId;
    public final Context context;
    public final JSONObject json;

    public IncomingCallJsonClickListener(Context context, JSONObject json, int chatroomId) {
        this.chatroomId = chatroomId;
        this.context = context;
        this.json = json;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        IncomingCallOverlay.onAnswerClick(this.chatroomId, this.context, this.json, view);
    }
}

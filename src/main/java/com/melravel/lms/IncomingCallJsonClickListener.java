package com.melravel.lms;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public final class IncomingCallJsonClickListener implements View.OnClickListener {
    public final int kind;
    public final Context context;
    public final JSONObject json;

    public IncomingCallJsonClickListener(Context context, JSONObject json, int kind) {
        this.kind = kind;
        this.context = context;
        this.json = json;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kind is not checked here. It is passed to the overlay handler along with the JSON, and
        // that handler decides what it means.
        IncomingCallOverlay.onAnswerClick(this.kind, this.context, this.json, view);
    }
}

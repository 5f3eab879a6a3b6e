package com.melravel.lms;

import android.content.Context;
import android.view.View;

/**
 * Kind 0 handles a tap on the overlay background, and any other kind handles the decline button.
 * The chatroom id is passed unchanged to either handler.
 */
public final class IncomingCallOverlayClickListener implements View.OnClickListener {
    public final int kind;
    public final int chatroomId;
    public final Context context;

    public IncomingCallOverlayClickListener(int chatroomId, int kind, Context context) {
        this.kind = kind;
        this.chatroomId = chatroomId;
        this.context = context;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                IncomingCallOverlay.onBackgroundTap(this.chatroomId, this.context, view);
                break;
            default:
                IncomingCallOverlay.onDeclineClick(this.chatroomId, this.context, view);
                break;
        }
    }
}

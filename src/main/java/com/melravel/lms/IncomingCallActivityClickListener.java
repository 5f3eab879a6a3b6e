/*
 * Sends a view click to the incoming call activity, passing the activity and the clicked view
 * through unchanged. Kind 0 goes to the answer handler and any other kind to the decline handler.
 */
package com.melravel.lms;

import android.view.View;

public final class IncomingCallActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final IncomingCallActivity activity;

    public IncomingCallActivityClickListener(IncomingCallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                IncomingCallActivity.onAnswerButtonClick(this.activity, view);
                break;
            default:
                IncomingCallActivity.onDeclineButtonClick(this.activity, view);
                break;
        }
    }
}

/*
 * Routes a dialog button click to one of two handlers chosen by kind, passing the dialog and the
 * button through. Kind 0 goes to MainActivity.openOverlaySettings and any other kind to
 * SettingsFragment.onClearLogsConfirmed. The target must be the matching type, or the cast in
 * onClick fails.
 */
package com.melravel.lms;

import android.content.DialogInterface;

import com.melravel.lms.chat.SettingsFragment;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                MainActivity.openOverlaySettings((MainActivity) this.target, dialog, which);
                break;
            default:
                SettingsFragment.onClearLogsConfirmed((SettingsFragment) this.target, dialog, which);
                break;
        }
    }
}

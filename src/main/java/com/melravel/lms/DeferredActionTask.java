/*
 * Wraps one of two deferred actions in a Runnable so it can be posted and run later. Kind 0 shows
 * the incoming-call overlay from a context, a JSON payload and a position. Any other kind hands a
 * serializable result to an activity result registry under that position. Each constructor fixes
 * the kind, so the casts in run always match the objects it stored.
 */
package com.melravel.lms;

import android.content.Context;

import androidx.activity.result.ActivityResultRegistry;

import java.io.Serializable;

import org.json.JSONObject;

public final class DeferredActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;
    public final int position;

    public DeferredActionTask(Context context, JSONObject json, int position) {
        this.kind = 0;
        this.target = context;
        this.value = json;
        this.position = position;
    }

    public DeferredActionTask(ActivityResultRegistry owner, int position, Serializable data) {
        this.kind = 1;
        this.target = owner;
        this.position = position;
        this.value = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                IncomingCallOverlay.showOverlay((Context) this.target, (JSONObject) this.value, this.position);
                break;
            default:
                ((ActivityResultRegistry) this.target).dispatchResult(this.position, (Serializable) this.value);
                break;
        }
    }
}

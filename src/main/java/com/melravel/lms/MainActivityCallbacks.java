/*
 * Acts as both an activity result callback and a swipe-to-refresh listener for MainActivity. As a
 * result callback, kind picks the handler and how the result is cast. Kinds 0 and 1 take a
 * permission map, kind 2 takes the file chooser's ActivityResult, and any other kind takes a
 * Boolean for the install permission. A refresh calls reloadWebView whatever the kind is.
 */
package com.melravel.lms;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Map;

public final class MainActivityCallbacks<O> implements ActivityResultCallback<O>, SwipeRefreshLayout.OnRefreshListener {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // ActivityResultCallback
    public void onActivityResult(O result) {
        switch (this.kind) {
            case 0:
                MainActivity.onWebMediaPermissionResult(this.activity, (Map) result);
                break;
            case 1:
                MainActivity.onAppPermissionsResult(this.activity, (Map) result);
                break;
            case 2:
                MainActivity.onFileChooserResult(this.activity, (ActivityResult) result);
                break;
            default:
                MainActivity.onInstallPermissionResult(this.activity, (Boolean) result);
                break;
        }
    }

    @Override // SwipeRefreshLayout.OnRefreshListener
    public void onRefresh() {
        MainActivity.reloadWebView(this.activity);
    }
}

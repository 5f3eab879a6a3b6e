package com.melravel.lms;

import java.util.Map;

import w0.j_2;

public final class MainActivityCallbacks implements c.b_2, j_2, w1.i {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Kind decides the result type: maps for 0 and 1, a chooser result for 2, and a Boolean
     * otherwise. A wrong pairing throws ClassCastException.
     */
    @Override // c.b_2
    public void a(Object result) {
        switch (this.kind) {
            case 0:
                MainActivity.onWebMediaPermissionResult(this.activity, (Map) result);
                break;
            case 1:
                MainActivity.onAppPermissionsResult(this.activity, (Map) result);
                break;
            case 2:
                MainActivity.onFileChooserResult(this.activity, (c.a_2) result);
                break;
            default:
                MainActivity.onInstallPermissionResult(this.activity, (Boolean) result);
                break;
        }
    }

    /**
     * This ignores kind, so every instance reloads the web view.
     */
    @Override // w0.j_2
    public void c() {
        MainActivity.reloadWebView(this.activity);
    }
}

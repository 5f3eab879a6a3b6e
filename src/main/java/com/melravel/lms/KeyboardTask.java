package com.melravel.lms;

import R.I0_2;
import R.U_2;
import R.Z_2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.util.WeakHashMap;

public final class KeyboardTask implements Runnable {
    public final int kind;
    public final Object view;
    public final boolean flag;

    /**
     * The single-argument form always uses kind 2 with flag false, which goes straight to the
     * input method manager.
     */
    public KeyboardTask(View view) {
        this.kind = 2;
        this.view = view;
        this.flag = false;
    }

    public KeyboardTask(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.view = target;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object target = this.view;
        boolean flag = this.flag;
        // Kinds 0 and 1 cast the target to the bridge or the activity. Every other kind treats the
        // target as a view.
        switch (this.kind) {
            case 0:
                Study9Bridge.runKeepScreenOn((Study9Bridge) target, flag);
                break;
            case 1:
                Study9Bridge.runSetSwipeRefreshSuppressed((MainActivity) target, flag);
                break;
            default: {
                View view = (View) target;
                // A true flag tries a window insets controller first. The input method manager is
                // used only when no controller is found.
                if (flag) {
                    WeakHashMap viewProperties = Z_2.a;
                    I0_2 insetsController;
                    if (Build.VERSION.SDK_INT < 30) {
                        // Walk the context wrappers up to the hosting activity's window
                        insetsController = null;
                        Context context = view.getContext();
                        // Below API 30 a controller exists only if an Activity with a window is
                        // reached. A context chain without one leaves it null and falls back.
                        while (context instanceof ContextWrapper) {
                            if (context instanceof Activity) {
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    insetsController = new I0_2(window, view);
                                }
                                break;
                            }
                            context = ((ContextWrapper) context).getBaseContext();
                        }
                    } else {
                        insetsController = U_2.c(view);
                    }
                    if (insetsController != null) {
                        insetsController.a.V();
                        return;
                    }
                }
                ((InputMethodManager) F.b_2.b(view.getContext(), InputMethodManager.class)).showSoftInput(view, 1);
                break;
            }
        }
    }
}

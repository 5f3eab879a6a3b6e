/*
 * Runs one of three UI actions on a posted Runnable, chosen by kind. Kind 0 calls
 * Study9Bridge.runKeepScreenOn and kind 1 calls Study9Bridge.runSetSwipeRefreshSuppressed, each
 * with the stored flag. Any other kind shows the soft keyboard for a view. For the keyboard, a
 * true flag tries the window insets controller first, and InputMethodManager is the fallback.
 */
package com.melravel.lms;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;


public final class KeyboardTask implements Runnable {
    public final int kind;
    public final Object view;
    public final boolean flag;

    /**
     * Keyboard-only form: kind 2 with flag false, so run goes straight to
     * InputMethodManager.showSoftInput.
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
        switch (this.kind) {
            case 0:
                Study9Bridge.runKeepScreenOn((Study9Bridge) target, flag);
                break;
            case 1:
                Study9Bridge.runSetSwipeRefreshSuppressed((MainActivity) target, flag);
                break;
            default: {
                View view = (View) target;
                if (flag) {
                    WindowInsetsControllerCompat insetsController;
                    // Below API 30 the controller is built from the hosting activity's window;
                    // from API 30 on, ViewCompat supplies it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Walk the context wrappers up to the hosting activity's window
                        insetsController = null;
                        Context context = view.getContext();
                        while (context instanceof ContextWrapper) {
                            if (context instanceof Activity) {
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    insetsController = new WindowInsetsControllerCompat(window, view);
                                }
                                break;
                            }
                            context = ((ContextWrapper) context).getBaseContext();
                        }
                    } else {
                        insetsController = ViewCompat.getWindowInsetsController(view);
                    }
                    // Returning here skips the fallback below, which is reached only when the flag
                    // was false, no activity or window was found, or the lookup gave null.
                    if (insetsController != null) {
                        insetsController.show(WindowInsetsCompat.Type.ime());
                        return;
                    }
                }
                ContextCompat.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
        }
    }
}

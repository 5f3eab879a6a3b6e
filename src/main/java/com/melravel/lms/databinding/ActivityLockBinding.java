/*
 * Holds references to the lock screen's root LinearLayout, its biometric, set PIN and unlock
 * buttons, its subtitle text and its PIN input field. inflate builds the view tree and passes its
 * root to bind. bind checks five children in order and either returns a binding or throws
 * NullPointerException naming the first absent one.
 */
package com.melravel.lms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.melravel.lms.R;

/**
 * `activity_lock.xml` 레이아웃 뷰 참조를 제공하는 뷰 바인딩입니다.
 */
public final class ActivityLockBinding {
    private final LinearLayout rootView;

    public final MaterialButton btnBiometric;

    public final MaterialButton btnSetPin;

    public final MaterialButton btnUnlock;

    public final TextView lockSubtitle;

    public final EditText pinInput;

    private ActivityLockBinding(LinearLayout rootView, MaterialButton btnBiometric, MaterialButton btnSetPin, MaterialButton btnUnlock, TextView lockSubtitle, EditText pinInput) {
        this.rootView = rootView;
        this.btnBiometric = btnBiometric;
        this.btnSetPin = btnSetPin;
        this.btnUnlock = btnUnlock;
        this.lockSubtitle = lockSubtitle;
        this.pinInput = pinInput;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passing a null parent and false inflates a free-standing view with no parent layout params.
     */
    public static ActivityLockBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityLockBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachment off, the inflater returns the layout's root rather than the parent,
        // which is what bind needs. A true attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.activity_lock, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLockBinding bind(View rootView) {
        // Each lookup first stores its id here, so on leaving the block this variable names the
        // missing view. For example, with all three buttons present but no subtitle, the message
        // names the lock_subtitle resource.
        int id;
        missingId: {
            View view = rootView;
            id = R.id.btn_biometric;
            MaterialButton btnBiometric = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (btnBiometric != null) {
                id = R.id.btn_set_pin;
                MaterialButton btnSetPin = (MaterialButton) ViewBindings.findChildViewById(view, id);
                if (btnSetPin != null) {
                    id = R.id.btn_unlock;
                    MaterialButton btnUnlock = (MaterialButton) ViewBindings.findChildViewById(view, id);
                    if (btnUnlock != null) {
                        id = R.id.lock_subtitle;
                        TextView lockSubtitle = (TextView) ViewBindings.findChildViewById(view, id);
                        if (lockSubtitle != null) {
                            id = R.id.pin_input;
                            EditText pinInput = (EditText) ViewBindings.findChildViewById(view, id);
                            if (pinInput != null) {
                                // The root is cast to LinearLayout, so a root of another type
                                // throws ClassCastException even when every child exists.
                                return new ActivityLockBinding((LinearLayout) rootView, btnBiometric, btnSetPin, btnUnlock, lockSubtitle, pinInput);
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

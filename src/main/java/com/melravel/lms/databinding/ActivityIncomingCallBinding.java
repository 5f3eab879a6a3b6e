/*
 * Holds typed references to the incoming call screen's root LinearLayout and its answer button,
 * caller text and decline button. Both inflate overloads inflate the layout and hand the root to
 * bind, which looks up each child by id and returns a binding only when all three are found.
 */
package com.melravel.lms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.melravel.lms.R;

/**
 * `activity_incoming_call.xml` 레이아웃 뷰 참조를 제공하는 뷰 바인딩입니다.
 */
public final class ActivityIncomingCallBinding {
    private final LinearLayout rootView;

    public final Button answerButton;

    public final TextView callerText;

    public final Button declineButton;

    private ActivityIncomingCallBinding(LinearLayout rootView, Button answerButton, TextView callerText, Button declineButton) {
        this.rootView = rootView;
        this.answerButton = answerButton;
        this.callerText = callerText;
        this.declineButton = declineButton;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the layout gets no parent layout params and is not attached anywhere.
     */
    public static ActivityIncomingCallBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityIncomingCallBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater does not attach the view, so it returns the layout's own root for bind.
        // Attaching by addView afterwards means a true attachToParent with a null parent throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_incoming_call, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityIncomingCallBinding bind(View rootView) {
        // id holds the id of the lookup in progress, so when the block is left the exception names
        // the first view that was not found.
        int id;
        missingId: {
            View view = rootView;
            id = R.id.answerButton;
            Button answerButton = (Button) ViewBindings.findChildViewById(view, id);
            if (answerButton != null) {
                id = R.id.callerText;
                TextView callerText = (TextView) ViewBindings.findChildViewById(view, id);
                if (callerText != null) {
                    id = R.id.declineButton;
                    Button declineButton = (Button) ViewBindings.findChildViewById(view, id);
                    if (declineButton != null) {
                        // Casting the root throws ClassCastException if the given view is not a
                        // LinearLayout.
                        return new ActivityIncomingCallBinding((LinearLayout) rootView, answerButton, callerText, declineButton);
                    }
                }
            }
            break missingId;
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the incoming-call overlay layout: answer and decline buttons, caller text and a
 * FrameLayout root. inflate builds the layout and bind looks up the two buttons and the text view
 * by id, throwing if any is missing. The root is exposed twice, through getRootView and the
 * overlayRoot field, and both refer to the same object.
 */
package com.melravel.lms.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melravel.lms.R;

public final class OverlayIncomingCallBinding {
    private final FrameLayout rootView;

    public final Button overlayAnswerButton;

    public final TextView overlayCallerText;

    public final Button overlayDeclineButton;

    /**
     * Same FrameLayout as rootView; bind takes it from the passed view instead of searching by id,
     * so it can never be reported missing.
     */
    public final FrameLayout overlayRoot;

    public static OverlayIncomingCallBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    public static OverlayIncomingCallBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflated detached so parent layout params apply; attachToParent true adds it afterwards
        // and requires a non-null parent.
        View view = inflater.inflate(R.layout.overlay_incoming_call, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    private OverlayIncomingCallBinding(FrameLayout rootView, Button overlayAnswerButton,
            TextView overlayCallerText, Button overlayDeclineButton, FrameLayout overlayRoot) {
        this.rootView = rootView;
        this.overlayAnswerButton = overlayAnswerButton;
        this.overlayCallerText = overlayCallerText;
        this.overlayDeclineButton = overlayDeclineButton;
        this.overlayRoot = overlayRoot;
    }

    public static OverlayIncomingCallBinding bind(View view) {
        // Three lookups in order answer, caller, decline; the first null leaves id at that view
        // for the error message.
        int id = R.id.overlayAnswerButton;
        Button overlayAnswerButtonView = (Button) ViewBindings.findChildViewById(view, id);
        if (overlayAnswerButtonView != null) {
            id = R.id.overlayCallerText;
            TextView overlayCallerTextView = (TextView) ViewBindings.findChildViewById(view, id);
            if (overlayCallerTextView != null) {
                id = R.id.overlayDeclineButton;
                Button overlayDeclineButtonView = (Button) ViewBindings.findChildViewById(view, id);
                if (overlayDeclineButtonView != null) {
                    // The root layout itself is the overlay root.
                    FrameLayout overlayRootLayout = (FrameLayout) view;
                    // A root that is not a FrameLayout fails with ClassCastException at the cast
                    // just above, before this constructor runs.
                    return new OverlayIncomingCallBinding((FrameLayout) view, overlayAnswerButtonView,
                            overlayCallerTextView, overlayDeclineButtonView, overlayRootLayout);
                }
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

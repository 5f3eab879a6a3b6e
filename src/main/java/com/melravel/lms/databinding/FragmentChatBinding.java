/*
 * Gives typed access to the chat screen: a CoordinatorLayout root with a toolbar and subtitle, a
 * message list and a progress bar. It also has an input row with attach and send buttons and a
 * RichEditText, and a voice call bar with status text and answer, decline, hangup, mute and
 * speaker buttons. inflate builds the view tree and passes its root to bind, which looks up
 * fifteen children in a fixed order. A binding is returned only when all fifteen are present;
 * otherwise bind throws NullPointerException naming the first missing id.
 */
package com.melravel.lms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.melravel.lms.R;
import com.melravel.lms.chat.RichEditText;

/**
 * `fragment_chat.xml` 레이아웃 뷰 참조를 제공하는 뷰 바인딩입니다.
 */
public final class FragmentChatBinding {
    private final CoordinatorLayout rootView;

    public final ImageButton attachButton;

    public final LinearLayout inputContainer;

    /**
     * Typed as the chat package's RichEditText, so the layout must use that class for messageInput
     * or bind fails with ClassCastException.
     */
    public final RichEditText messageInput;

    public final ProgressBar progressBar;

    public final RecyclerView recyclerView;

    public final ImageButton sendButton;

    public final TextView subtitleText;

    public final Toolbar toolbar;

    public final ImageButton voiceCallAnswerButton;

    /**
     * The bar is bound as a whole, alongside its own buttons and status text, which are looked up
     * from the screen root rather than from the bar.
     */
    public final LinearLayout voiceCallBar;

    public final ImageButton voiceCallDeclineButton;

    public final ImageButton voiceCallHangupButton;

    public final ImageButton voiceCallMuteButton;

    public final ImageButton voiceCallSpeakerButton;

    public final TextView voiceCallStatus;

    private FragmentChatBinding(CoordinatorLayout rootView, ImageButton attachButton,
            LinearLayout inputContainer, RichEditText messageInput, ProgressBar progressBar,
            RecyclerView recyclerView, ImageButton sendButton, TextView subtitleText, Toolbar toolbar,
            ImageButton voiceCallAnswerButton, LinearLayout voiceCallBar,
            ImageButton voiceCallDeclineButton, ImageButton voiceCallHangupButton,
            ImageButton voiceCallMuteButton, ImageButton voiceCallSpeakerButton,
            TextView voiceCallStatus) {
        this.rootView = rootView;
        this.attachButton = attachButton;
        this.inputContainer = inputContainer;
        this.messageInput = messageInput;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.sendButton = sendButton;
        this.subtitleText = subtitleText;
        this.toolbar = toolbar;
        this.voiceCallAnswerButton = voiceCallAnswerButton;
        this.voiceCallBar = voiceCallBar;
        this.voiceCallDeclineButton = voiceCallDeclineButton;
        this.voiceCallHangupButton = voiceCallHangupButton;
        this.voiceCallMuteButton = voiceCallMuteButton;
        this.voiceCallSpeakerButton = voiceCallSpeakerButton;
        this.voiceCallStatus = voiceCallStatus;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Without a parent, the inflated root gets no parent layout params and stays unattached.
     */
    public static FragmentChatBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentChatBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attachment is left off here so the inflater returns the chat layout's root rather than
        // the parent. addView then attaches it, and a true attachToParent with a null parent
        // throws NullPointerException.
        View root = inflater.inflate(R.layout.fragment_chat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentChatBinding bind(View rootView) {
        // id is set before each lookup and left unchanged when one fails, so after a break it
        // holds the id that was not found. For instance, a layout lacking only voiceCallMuteButton
        // passes twelve checks and then reports that id.
        int id;
        missingId: {
            View view = rootView;
            id = R.id.attachButton;
            // The generic lookup infers each target type from the variable, so no explicit casts
            // appear, yet a view of another class still throws ClassCastException at this
            // assignment.
            ImageButton attachButton = ViewBindings.findChildViewById(view, id);
            if (attachButton == null) break missingId;
            id = R.id.inputContainer;
            LinearLayout inputContainer = ViewBindings.findChildViewById(view, id);
            if (inputContainer == null) break missingId;
            id = R.id.messageInput;
            RichEditText messageInput = ViewBindings.findChildViewById(view, id);
            if (messageInput == null) break missingId;
            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
            if (progressBar == null) break missingId;
            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
            if (recyclerView == null) break missingId;
            id = R.id.sendButton;
            ImageButton sendButton = ViewBindings.findChildViewById(view, id);
            if (sendButton == null) break missingId;
            id = R.id.subtitleText;
            TextView subtitleText = ViewBindings.findChildViewById(view, id);
            if (subtitleText == null) break missingId;
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(view, id);
            if (toolbar == null) break missingId;
            id = R.id.voiceCallAnswerButton;
            ImageButton voiceCallAnswerButton = ViewBindings.findChildViewById(view, id);
            if (voiceCallAnswerButton == null) break missingId;
            id = R.id.voiceCallBar;
            LinearLayout voiceCallBar = ViewBindings.findChildViewById(view, id);
            if (voiceCallBar == null) break missingId;
            id = R.id.voiceCallDeclineButton;
            ImageButton voiceCallDeclineButton = ViewBindings.findChildViewById(view, id);
            if (voiceCallDeclineButton == null) break missingId;
            id = R.id.voiceCallHangupButton;
            ImageButton voiceCallHangupButton = ViewBindings.findChildViewById(view, id);
            if (voiceCallHangupButton == null) break missingId;
            id = R.id.voiceCallMuteButton;
            ImageButton voiceCallMuteButton = ViewBindings.findChildViewById(view, id);
            if (voiceCallMuteButton == null) break missingId;
            id = R.id.voiceCallSpeakerButton;
            ImageButton voiceCallSpeakerButton = ViewBindings.findChildViewById(view, id);
            if (voiceCallSpeakerButton == null) break missingId;
            id = R.id.voiceCallStatus;
            TextView voiceCallStatus = ViewBindings.findChildViewById(view, id);
            if (voiceCallStatus == null) break missingId;
            // The root is cast to CoordinatorLayout only after every child is found, so a root of
            // another type fails here with ClassCastException.
            return new FragmentChatBinding((CoordinatorLayout) rootView, attachButton, inputContainer,
                    messageInput, progressBar, recyclerView, sendButton, subtitleText, toolbar,
                    voiceCallAnswerButton, voiceCallBar, voiceCallDeclineButton, voiceCallHangupButton,
                    voiceCallMuteButton, voiceCallSpeakerButton, voiceCallStatus);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Holds the views of an incoming message row: sender name, text content, an image view, a link
 * preview card with its image, title and URL, and the time, under a FrameLayout root. inflate
 * creates the row from its layout and bind resolves all eight children by id, throwing if any is
 * absent, so a returned holder always has every field non-null. Apart from senderText, its fields
 * match the sent-message row by name and type.
 */
package com.melravel.lms.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.melravel.lms.R;

public final class ItemMessageReceivedBinding {
    private final FrameLayout rootView;

    public final TextView contentText;

    public final AppCompatImageView imageContent;

    /**
     * Link preview card; the preview image, title and URL are resolved as separate fields rather
     * than reached through it.
     */
    public final CardView linkPreviewCard;

    public final AppCompatImageView linkPreviewImage;

    public final TextView linkPreviewTitle;

    public final TextView linkPreviewUrl;

    public final TextView senderText;

    public final TextView timeText;

    public static ItemMessageReceivedBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    public static ItemMessageReceivedBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflated with attachToRoot false so parent layout params apply; attachToParent true then
        // adds it by hand and requires a non-null parent.
        View view = inflater.inflate(R.layout.item_message_received, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    private ItemMessageReceivedBinding(FrameLayout rootView, TextView contentText,
            AppCompatImageView imageContent, CardView linkPreviewCard,
            AppCompatImageView linkPreviewImage, TextView linkPreviewTitle,
            TextView linkPreviewUrl, TextView senderText, TextView timeText) {
        this.rootView = rootView;
        this.contentText = contentText;
        this.imageContent = imageContent;
        this.linkPreviewCard = linkPreviewCard;
        this.linkPreviewImage = linkPreviewImage;
        this.linkPreviewTitle = linkPreviewTitle;
        this.linkPreviewUrl = linkPreviewUrl;
        this.senderText = senderText;
        this.timeText = timeText;
    }

    public static ItemMessageReceivedBinding bind(View view) {
        // The eight lookups run in field order, ending with sender and time, and id is reassigned
        // before each; e.g. a layout lacking linkPreviewTitle fails after four successful lookups
        // with R.id.linkPreviewTitle in id.
        int id = R.id.contentText;
        TextView contentTextView = (TextView) ViewBindings.findChildViewById(view, id);
        if (contentTextView != null) {
            id = R.id.imageContent;
            AppCompatImageView imageContentView = (AppCompatImageView) ViewBindings.findChildViewById(view, id);
            if (imageContentView != null) {
                id = R.id.linkPreviewCard;
                CardView linkPreviewCardView = (CardView) ViewBindings.findChildViewById(view, id);
                if (linkPreviewCardView != null) {
                    id = R.id.linkPreviewImage;
                    AppCompatImageView linkPreviewImageView = (AppCompatImageView) ViewBindings.findChildViewById(view, id);
                    if (linkPreviewImageView != null) {
                        id = R.id.linkPreviewTitle;
                        TextView linkPreviewTitleView = (TextView) ViewBindings.findChildViewById(view, id);
                        if (linkPreviewTitleView != null) {
                            id = R.id.linkPreviewUrl;
                            TextView linkPreviewUrlView = (TextView) ViewBindings.findChildViewById(view, id);
                            if (linkPreviewUrlView != null) {
                                id = R.id.senderText;
                                TextView senderTextView = (TextView) ViewBindings.findChildViewById(view, id);
                                if (senderTextView != null) {
                                    id = R.id.timeText;
                                    TextView timeTextView = (TextView) ViewBindings.findChildViewById(view, id);
                                    if (timeTextView != null) {
                                        // Reached only when all eight lookups succeed; casting the
                                        // root to FrameLayout throws ClassCastException if the
                                        // layout's top view is another type.
                                        return new ItemMessageReceivedBinding((FrameLayout) view, contentTextView,
                                                imageContentView, linkPreviewCardView, linkPreviewImageView,
                                                linkPreviewTitleView, linkPreviewUrlView, senderTextView,
                                                timeTextView);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName gives the full package:type/entry name of the missing id for the
        // message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

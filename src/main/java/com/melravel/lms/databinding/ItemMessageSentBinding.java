/*
 * Holds the views of an outgoing message row: text content, an image view, a link preview card
 * with image, title and URL, and the time, all under a FrameLayout root. inflate builds the row
 * and passes it to bind, which finds the seven children by id in field order and throws on the
 * first missing one, so a returned holder has no null fields. It matches the received-message row
 * except that it has no sender text.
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

public final class ItemMessageSentBinding {
    private final FrameLayout rootView;

    public final TextView contentText;

    public final AppCompatImageView imageContent;

    public final CardView linkPreviewCard;

    public final AppCompatImageView linkPreviewImage;

    public final TextView linkPreviewTitle;

    public final TextView linkPreviewUrl;

    public final TextView timeText;

    public static ItemMessageSentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    public static ItemMessageSentBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot false keeps parent layout params without attaching; attachToParent true
        // then calls addView, so parent must be non-null in that case.
        View view = inflater.inflate(R.layout.item_message_sent, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    /**
     * Private, so instances come only from bind, which has already checked every argument for
     * null.
     */
    private ItemMessageSentBinding(FrameLayout rootView, TextView contentText,
            AppCompatImageView imageContent, CardView linkPreviewCard,
            AppCompatImageView linkPreviewImage, TextView linkPreviewTitle,
            TextView linkPreviewUrl, TextView timeText) {
        this.rootView = rootView;
        this.contentText = contentText;
        this.imageContent = imageContent;
        this.linkPreviewCard = linkPreviewCard;
        this.linkPreviewImage = linkPreviewImage;
        this.linkPreviewTitle = linkPreviewTitle;
        this.linkPreviewUrl = linkPreviewUrl;
        this.timeText = timeText;
    }

    public static ItemMessageSentBinding bind(View view) {
        // id tracks the view currently being looked up, so on a null result control falls out of
        // the nested checks to the throw with that id; e.g. missing imageContent stops after one
        // successful lookup with id equal to R.id.imageContent.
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
                                id = R.id.timeText;
                                TextView timeTextView = (TextView) ViewBindings.findChildViewById(view, id);
                                if (timeTextView != null) {
                                    // All seven children were found; the root cast to FrameLayout
                                    // throws ClassCastException for a layout with another top
                                    // view.
                                    return new ItemMessageSentBinding((FrameLayout) view, contentTextView,
                                            imageContentView, linkPreviewCardView, linkPreviewImageView,
                                            linkPreviewTitleView, linkPreviewUrlView, timeTextView);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only reached after a failed lookup, since every success path returns above.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

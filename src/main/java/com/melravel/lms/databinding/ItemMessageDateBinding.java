/*
 * Wraps the date divider row of a message list, a FrameLayout holding a single date text view;
 * inflate builds the row and bind checks that the text view exists before creating the holder.
 */
package com.melravel.lms.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melravel.lms.R;

public final class ItemMessageDateBinding {
    private final FrameLayout rootView;

    public final TextView dateText;

    public static ItemMessageDateBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    public static ItemMessageDateBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflated detached so parent layout params apply; adding to parent happens separately and
        // needs a non-null parent.
        View view = inflater.inflate(R.layout.item_message_date, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    private ItemMessageDateBinding(FrameLayout rootView, TextView dateText) {
        this.rootView = rootView;
        this.dateText = dateText;
    }

    public static ItemMessageDateBinding bind(View view) {
        int id = R.id.dateText;
        TextView dateTextView = (TextView) ViewBindings.findChildViewById(view, id);
        // With one required child the check is a single early exit rather than a nested chain, and
        // the message always names dateText.
        if (dateTextView == null) {
            String missingId = view.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new ItemMessageDateBinding((FrameLayout) view, dateTextView);
    }
}

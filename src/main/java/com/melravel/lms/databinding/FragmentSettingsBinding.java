/*
 * Holds typed references to the views of the settings screen layout: the view, share and clear log
 * buttons, the debug logging and overlay permission switches, the overlay settings button and the
 * overlay status text. Either inflate overload builds the layout and hands the tree to bind. bind
 * finds each required child by id and builds the holder, and it can also be called directly on a
 * tree inflated elsewhere. Every field is final and set once in the private constructor, so an
 * instance always refers to one fixed tree.
 */
package com.melravel.lms.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.button.MaterialButton;
import com.melravel.lms.R;

public final class FragmentSettingsBinding {
    /**
     * Top of the tree; bind casts the passed view to ScrollView, so binding a tree whose root is
     * another type fails with a ClassCastException.
     */
    private final ScrollView rootView;

    public final MaterialButton clearLogsButton;

    public final SwitchCompat debugLoggingSwitch;

    public final SwitchCompat overlayPermissionSwitch;

    public final MaterialButton overlaySettingsButton;

    public final TextView overlayStatusText;

    public final MaterialButton shareLogsButton;

    public final MaterialButton viewLogsButton;

    public static FragmentSettingsBinding inflate(LayoutInflater inflater) {
        // With no parent the layout is inflated without parent layout params and is left detached.
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        // Returns the same object as getRootView, widened to View for callers that need no
        // ScrollView methods.
        return getRootView();
    }

    public static FragmentSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false lets the parent supply layout params while the
        // returned view stays the layout root; attaching is then done by hand, so attachToParent
        // true needs a non-null parent or addView throws.
        View view = inflater.inflate(R.layout.fragment_settings, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public ScrollView getRootView() {
        return rootView;
    }

    private FragmentSettingsBinding(ScrollView rootView, MaterialButton clearLogsButton,
            SwitchCompat debugLoggingSwitch, SwitchCompat overlayPermissionSwitch,
            MaterialButton overlaySettingsButton, TextView overlayStatusText,
            MaterialButton shareLogsButton, MaterialButton viewLogsButton) {
        this.rootView = rootView;
        this.clearLogsButton = clearLogsButton;
        this.debugLoggingSwitch = debugLoggingSwitch;
        this.overlayPermissionSwitch = overlayPermissionSwitch;
        this.overlaySettingsButton = overlaySettingsButton;
        this.overlayStatusText = overlayStatusText;
        this.shareLogsButton = shareLogsButton;
        this.viewLogsButton = viewLogsButton;
    }

    public static FragmentSettingsBinding bind(View view) {
        int id;
        // Children are looked up in a fixed order and id always holds the last one tried, so a
        // null lookup leads to an error naming that first missing view; e.g. if only
        // overlayStatusText is absent, four lookups succeed and id ends as R.id.overlayStatusText.
        id = R.id.clearLogsButton;
        MaterialButton clearLogsButtonView = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (clearLogsButtonView != null) {
            id = R.id.debugLoggingSwitch;
            SwitchCompat debugLoggingSwitchView = (SwitchCompat) ViewBindings.findChildViewById(view, id);
            if (debugLoggingSwitchView != null) {
                id = R.id.overlayPermissionSwitch;
                SwitchCompat overlayPermissionSwitchView = (SwitchCompat) ViewBindings.findChildViewById(view, id);
                if (overlayPermissionSwitchView != null) {
                    id = R.id.overlaySettingsButton;
                    MaterialButton overlaySettingsButtonView = (MaterialButton) ViewBindings.findChildViewById(view, id);
                    if (overlaySettingsButtonView != null) {
                        id = R.id.overlayStatusText;
                        TextView overlayStatusTextView = (TextView) ViewBindings.findChildViewById(view, id);
                        if (overlayStatusTextView != null) {
                            id = R.id.shareLogsButton;
                            MaterialButton shareLogsButtonView = (MaterialButton) ViewBindings.findChildViewById(view, id);
                            if (shareLogsButtonView != null) {
                                id = R.id.viewLogsButton;
                                MaterialButton viewLogsButtonView = (MaterialButton) ViewBindings.findChildViewById(view, id);
                                if (viewLogsButtonView != null) {
                                    return new FragmentSettingsBinding((ScrollView) view, clearLogsButtonView,
                                            debugLoggingSwitchView, overlayPermissionSwitchView,
                                            overlaySettingsButtonView, overlayStatusTextView, shareLogsButtonView,
                                            viewLogsButtonView);
                                }
                            }
                        }
                    }
                }
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

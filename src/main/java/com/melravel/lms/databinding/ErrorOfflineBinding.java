/*
 * Binds the offline error layout, whose root LinearLayout holds one retry button. bind is called
 * directly by ActivityMainBinding for the included copy of this layout, as well as after inflate.
 */
package com.melravel.lms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.melravel.lms.R;

/**
 * `error_offline.xml` 레이아웃 뷰 참조를 제공하는 뷰 바인딩입니다.
 */
public final class ErrorOfflineBinding {
    private final LinearLayout rootView;

    public final MaterialButton btnRetry;

    private ErrorOfflineBinding(LinearLayout rootView, MaterialButton btnRetry) {
        this.rootView = rootView;
        this.btnRetry = btnRetry;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ErrorOfflineBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachment off, the inflater returns this layout's root; a true attachToParent needs a
     * non-null parent for addView.
     */
    public static ErrorOfflineBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.error_offline, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ErrorOfflineBinding bind(View rootView) {
        // With a single required child, a plain null check takes the place of a labeled block, and
        // the message names btn_retry when it is absent.
        int id = R.id.btn_retry;
        MaterialButton btnRetry = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnRetry == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The cast throws ClassCastException if the root is not a LinearLayout.
        return new ErrorOfflineBinding((LinearLayout) rootView, btnRetry);
    }
}

/*
 * Gives typed access to the main screen: a ConstraintLayout root holding bottom navigation,
 * content, fragment and full screen containers, a progress bar, a swipe refresh layout, a web view
 * and an included offline error layout. bind looks up eight children in a fixed order and binds
 * the included offline layout through ErrorOfflineBinding. It throws NullPointerException naming
 * the first missing id. rootLayout and the root returned by getRoot are the same view object.
 */
package com.melravel.lms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melravel.lms.R;

/**
 * `activity_main.xml` 레이아웃 뷰 참조를 제공하는 뷰 바인딩입니다.
 */
public final class ActivityMainBinding {
    private final ConstraintLayout rootView;

    public final BottomNavigationView bottomNav;

    public final FrameLayout contentContainer;

    /**
     * Wraps the included offline layout; its retry button is reached through this nested binding
     * rather than through a field here.
     */
    public final ErrorOfflineBinding errorOffline;

    public final FrameLayout fragmentContainer;

    public final FrameLayout fullScreenContainer;

    public final ProgressBar progressBar;

    /**
     * Set from the root view itself, not from a lookup, so it refers to the same ConstraintLayout
     * that getRoot returns.
     */
    public final ConstraintLayout rootLayout;

    public final SwipeRefreshLayout swipeRefresh;

    public final WebView webView;

    private ActivityMainBinding(ConstraintLayout rootView, BottomNavigationView bottomNav, FrameLayout contentContainer,
            ErrorOfflineBinding errorOffline, FrameLayout fragmentContainer, FrameLayout fullScreenContainer,
            ProgressBar progressBar, ConstraintLayout rootLayout, SwipeRefreshLayout swipeRefresh,
            WebView webView) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.contentContainer = contentContainer;
        this.errorOffline = errorOffline;
        this.fragmentContainer = fragmentContainer;
        this.fullScreenContainer = fullScreenContainer;
        this.progressBar = progressBar;
        this.rootLayout = rootLayout;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachment off, the inflater returns the layout's root, not the parent. Attaching
        // happens by addView afterwards, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id tracks the lookup in progress so the thrown message names the first view not found.
        // For example, a layout missing only web_view passes the other seven checks and fails on
        // that one.
        int id;
        missingId: {
            id = R.id.bottom_nav;
            BottomNavigationView bottomNav = (BottomNavigationView) ViewBindings.findChildViewById(rootView, id);
            if (bottomNav != null) {
                id = R.id.content_container;
                FrameLayout contentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                if (contentContainer != null) {
                    id = R.id.error_offline;
                    View errorOffline = ViewBindings.findChildViewById(rootView, id);
                    if (errorOffline != null) {
                        // The included view is bound here, before the later lookups. If its retry
                        // button is missing, ErrorOfflineBinding throws its own
                        // NullPointerException naming btn_retry, and the remaining ids are never
                        // checked.
                        ErrorOfflineBinding errorOfflineBinding = ErrorOfflineBinding.bind(errorOffline);
                        id = R.id.fragment_container;
                        FrameLayout fragmentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                        if (fragmentContainer != null) {
                            id = R.id.full_screen_container;
                            FrameLayout fullScreenContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                            if (fullScreenContainer != null) {
                                id = R.id.progress_bar;
                                ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                if (progressBar != null) {
                                    // rootLayout needs no null check because it is the root
                                    // itself; the cast throws ClassCastException if the root is
                                    // not a ConstraintLayout.
                                    ConstraintLayout rootLayout = (ConstraintLayout) rootView;
                                    id = R.id.swipe_refresh;
                                    SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
                                    if (swipeRefresh != null) {
                                        id = R.id.web_view;
                                        WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
                                        if (webView != null) {
                                            return new ActivityMainBinding((ConstraintLayout) rootView, bottomNav, contentContainer,
                                                    errorOfflineBinding, fragmentContainer, fullScreenContainer,
                                                    progressBar, rootLayout, swipeRefresh, webView);
                                        }
                                    }
                                }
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

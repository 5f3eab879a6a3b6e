/*
 * Gives typed access to the chat list screen: a CoordinatorLayout root with a toolbar, a swipe
 * refresh layout, a RecyclerView and an empty state text. bind looks up the four children in
 * order, emptyText first and toolbar last, and throws NullPointerException naming the first one
 * missing. Both inflate overloads end in bind.
 */
package com.melravel.lms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.melravel.lms.R;

/**
 * `fragment_chat_list.xml` 레이아웃 뷰 참조를 제공하는 뷰 바인딩입니다.
 */
public final class FragmentChatListBinding {
    private final CoordinatorLayout rootView;

    public final TextView emptyText;

    public final RecyclerView recyclerView;

    public final SwipeRefreshLayout swipeRefresh;

    public final Toolbar toolbar;

    private FragmentChatListBinding(CoordinatorLayout rootView, TextView emptyText,
            RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh, Toolbar toolbar) {
        this.rootView = rootView;
        this.emptyText = emptyText;
        this.recyclerView = recyclerView;
        this.swipeRefresh = swipeRefresh;
        this.toolbar = toolbar;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static FragmentChatListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is not asked to attach, because it would then return the parent. The layout
     * root is added with addView instead, so a true attachToParent requires a non-null parent.
     */
    public static FragmentChatListBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_chat_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentChatListBinding bind(View rootView) {
        // Holds the id of the lookup under way, so the message after a break names the missing
        // view. With only toolbar absent, three lookups succeed and the message names toolbar.
        int id;
        missingId: {
            View view = rootView;
            id = R.id.emptyText;
            TextView emptyText = ViewBindings.findChildViewById(view, id);
            if (emptyText == null) break missingId;
            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
            if (recyclerView == null) break missingId;
            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(view, id);
            if (swipeRefresh == null) break missingId;
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(view, id);
            if (toolbar == null) break missingId;
            // Casting the root throws ClassCastException if it is not a CoordinatorLayout.
            return new FragmentChatListBinding((CoordinatorLayout) rootView, emptyText, recyclerView,
                    swipeRefresh, toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

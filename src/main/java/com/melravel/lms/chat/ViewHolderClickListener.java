/*
 * Sends clicks from received-message views and chat list rows to static handlers chosen by an
 * action code, passing two untyped arguments whose types depend on that code.
 */
package com.melravel.lms.chat;

import android.view.View;

public final class ViewHolderClickListener implements View.OnClickListener {
    public final int action;
    public final Object first;
    public final Object second;

    public ViewHolderClickListener(Object first, int action, Object second) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Codes 0 to 2 expect a URL string and a ReceivedViewHolder, for opening an image, a link
        // or a link preview. Every other code expects a ChatListAdapter and a Chatroom.
        switch (this.action) {
            case 0:
                MessageAdapter.openImageUrl((String) this.first, (MessageAdapter.ReceivedViewHolder) this.second, view);
                break;
            case 1:
                MessageAdapter.openLinkUrl((String) this.first, (MessageAdapter.ReceivedViewHolder) this.second, view);
                break;
            case 2:
                MessageAdapter.openLinkPreviewUrl((String) this.first, (MessageAdapter.ReceivedViewHolder) this.second, view);
                break;
            default:
                ChatListAdapter.ViewHolder.onItemViewClick((ChatListAdapter) this.first, (Chatroom) this.second, view);
                break;
        }
    }
}

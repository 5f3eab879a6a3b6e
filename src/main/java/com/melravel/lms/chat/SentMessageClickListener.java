/*
 * Routes a click on a sent message's view to one of three MessageAdapter handlers, passing along
 * the stored URL, view holder and clicked view unchanged.
 */
package com.melravel.lms.chat;

import android.view.View;

/**
 * 보낸 메시지의 이미지/링크/링크 미리보기 클릭을 처리 함수로 전달하는 리스너입니다.
 *
 * @property action 대상 동작 식별값
 */
public final class SentMessageClickListener implements View.OnClickListener {
    public final MessageAdapter.SentViewHolder holder;
    public final String url;
    public final int action;

    public SentMessageClickListener(String url, MessageAdapter.SentViewHolder holder, int action) {
        this.action = action;
        this.url = url;
        this.holder = holder;
    }

    @Override
    public final void onClick(View it) {
        // Action 0 picks the image handler and 1 the link handler; 2 and every other value fall to
        // the link preview handler.
        switch (action) {
            case 0:
                MessageAdapter.openImageUrl(url, holder, it);
                return;
            case 1:
                MessageAdapter.openLinkUrl(url, holder, it);
                return;
            default:
                MessageAdapter.openLinkPreviewUrl(url, holder, it);
        }
    }
}

package com.melravel.lms.chat;

import android.view.View;

/**
 * 설정 화면 버튼 클릭을 내부 처리 함수로 전달하는 리스너입니다.
 *
 * @property action 대상 동작 식별값
 * @property fragment fragment 인스턴스
 */
public final class SettingsClickDispatcher implements View.OnClickListener {
    public final SettingsFragment fragment;
    public final int action;

    public SettingsClickDispatcher(SettingsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        // Actions 0, 1 and 2 view, clear and share the logs; every other value opens the overlay
        // permission settings, so an unlisted action lands there rather than doing nothing.
        switch (action) {
            case 0:
                SettingsFragment.onViewLogsClick(fragment, it);
                return;
            case 1:
                SettingsFragment.onClearLogsClick(fragment, it);
                return;
            case 2:
                SettingsFragment.onShareLogsClick(fragment, it);
                return;
            default:
                SettingsFragment.openOverlayPermissionSettings(fragment, it);
        }
    }
}

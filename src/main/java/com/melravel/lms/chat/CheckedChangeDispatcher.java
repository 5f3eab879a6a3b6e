package com.melravel.lms.chat;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

/**
 * 종류에 따라 설정 화면의 체크 변경 처리 또는 Chip 내부 리스너로 전달하는 리스너입니다.
 */
public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final Object target;
    public final int kind;

    public CheckedChangeDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Kind 0 needs a SettingsFragment target and any other kind a Chip; a target of the wrong
        // type throws ClassCastException on the first change, and the Chip's own listeners run
        // only when its state changes.
        switch (kind) {
            case 0:
                SettingsFragment.onDebugLoggingChanged((SettingsFragment) target, buttonView, isChecked);
                return;
            default:
                ((Chip) target).setChecked(isChecked);
        }
    }
}
